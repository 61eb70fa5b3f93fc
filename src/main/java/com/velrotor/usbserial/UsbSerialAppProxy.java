/*
 * Hooks the uni-app main-process start so the USB serial singleton registers its attach, detach
 * and permission receivers once.
 */
package com.velrotor.usbserial;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class UsbSerialAppProxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {
    }

    @Override
    public void onCreate(Application application) {
        // 主进程的 Application onCreate 回调
        UsbSerialManager.getInstance().init(application);
    }
}
