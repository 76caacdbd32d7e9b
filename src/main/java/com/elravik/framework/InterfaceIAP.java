package com.elravik.framework;

import java.util.Hashtable;

/**
 * Payment plugin as the game calls it; results come back through IAPWrapper.
 */
public interface InterfaceIAP {
    String getOrderId();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    /**
     * The outcome is reported through IAPWrapper's callback, not returned.
     */
    void payForProduct(Hashtable<String, String> productInfo);

    void setDebugMode(boolean bDebug);
}
