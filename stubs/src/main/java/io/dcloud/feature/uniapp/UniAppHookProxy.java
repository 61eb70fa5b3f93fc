// Stand-in for the uni-app SDK: the app hook that uni-app calls when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
