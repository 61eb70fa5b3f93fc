/*
 * Exposes the USB serial singleton to uni-app JavaScript, and each method forwards to
 * UsbSerialManager with the page's context. Methods marked uiThread false run off the UI thread
 * and return their value directly. The others answer through callbacks or not at all. Received
 * data and device events reach JS only through the callback given to setDataCallback, so it should
 * be registered before open. setReceiveTime chooses how chunks are batched and should be set
 * before data arrives.
 */
package com.velrotor.usbserial;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.velrotor.usbserial.util.ByteUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UsbSerialModule extends UniModule {

    @UniJSMethod
    public void setDataCallback(final UniJSCallback jsCallback) {
        UsbSerialManager.getInstance().setDataCallback(jsCallback);
    }

    @UniJSMethod
    public void getUsbDevices(final UniJSCallback jsCallback) {
        final JSONArray array = UsbSerialManager.getInstance().getDevices(mUniSDKInstance.getContext());
        if (jsCallback != null) {
            jsCallback.invoke(array);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean hasUsbPermission(int vendorId) {
        return UsbSerialManager.getInstance().hasUsbPermission(mUniSDKInstance.getContext(), vendorId);
    }

    @UniJSMethod
    public void grantUsbPermission(int vendorId, final UniJSCallback jsCallback) {
        UsbSerialManager.getInstance().grantUsbPermission(mUniSDKInstance.getContext(), vendorId, jsCallback);
    }

    /**
     * Opening runs on a new thread and the result is delivered on the UI thread; when the context
     * is not an Activity, nothing is opened and the callback is never called.
     */
    @UniJSMethod
    public void open(final int vendorId, final int port, final UniJSCallback jsCallback) {

        if(mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Boolean ret = UsbSerialManager.getInstance().open(mUniSDKInstance.getContext(), vendorId, port);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                jsCallback.invoke(ret);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @UniJSMethod
    public void close() {
        UsbSerialManager.getInstance().close();
    }

    @UniJSMethod
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        UsbSerialManager.getInstance().setParameters(baudRate, dataBits, stopBits, parity);
    }

    @UniJSMethod
    public void setBreak(boolean value) {
        UsbSerialManager.getInstance().setBreak(value);
    }

    @UniJSMethod(uiThread = false)
    public boolean getDTR() {
        return UsbSerialManager.getInstance().getDTR();
    }

    @UniJSMethod
    public void setDTR(boolean value) {
        UsbSerialManager.getInstance().setDTR(value);
    }

    @UniJSMethod(uiThread = false)
    public boolean getRTS() {
        return UsbSerialManager.getInstance().getRTS();
    }

    @UniJSMethod
    public void setRTS(boolean value) {
        UsbSerialManager.getInstance().setRTS(value);
    }

    @UniJSMethod(uiThread = false)
    public boolean getCTS() {
        return UsbSerialManager.getInstance().getCTS();
    }

    @UniJSMethod(uiThread = false)
    public boolean getDSR() {
        return UsbSerialManager.getInstance().getDSR();
    }

    @UniJSMethod
    public void writeData(byte[] data, int iTimeout) {
        UsbSerialManager.getInstance().writeData(data, iTimeout);
    }

    /**
     * Empty or null strings are skipped; text is encoded with the platform default charset.
     */
    @UniJSMethod
    public void writeString(String data, int iTimeout) {
        if (!TextUtils.isEmpty(data)) {
            UsbSerialManager.getInstance().writeData(data.getBytes(), iTimeout);
        }
    }

    /**
     * Hex text is turned into bytes by ByteUtil.hexToByte; empty input sends nothing.
     */
    @UniJSMethod
    public void writeHex(String hex, int iTimeout) {
        if (!TextUtils.isEmpty(hex)) {
            UsbSerialManager.getInstance().writeData(ByteUtil.hexToByte(hex), iTimeout);
        }
    }

    /**
     * Argument order is type then outTime. An outTime of zero or a type of zero sends each chunk
     * on its own.
     */
    @UniJSMethod
    public void setReceiveTime(int type, int outTime) {
        UsbSerialManager.getInstance().setOutTime(outTime);
        UsbSerialManager.getInstance().setType(type);
    }
}
