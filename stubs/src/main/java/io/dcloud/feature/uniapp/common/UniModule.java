// Stand-in for the uni-app SDK: the base class of a JavaScript module; the host sets its instance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
