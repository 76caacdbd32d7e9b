package com.elravik.framework;

/**
 * User plugin as the game calls it; results come back through UserWrapper.
 */
public interface InterfaceUser {
    void login();

    void accountSwitch();

    boolean isLogined();

    /**
     * For the Guopan plugin the tests expect game_ plus the SDK's uin here.
     */
    String getUserID();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void setDebugMode(boolean bDebug);
}
