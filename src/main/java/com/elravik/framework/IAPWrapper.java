package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

/**
 * The game's side of the payment plugins: builds and posts orders to the game's server and hands
 * payment results to the callback that the game set.
 */
public class IAPWrapper {
    private static final String LOG_TAG = IAPWrapper.class.getSimpleName();
    /**
     * Each must be present and non-empty; a blank " " still passes, since only isEmpty is checked.
     */
    private static final String[] REQUIRED_FIELDS = {"Product_Id", "Product_Name", "Product_Price", "Product_Count"};
    /**
     * One callback per process; a later set replaces it, and with none the results are only
     * logged.
     */
    private static IResultCallback sResultCallback = null;

    public static void setResultCallback(IResultCallback callback) {
        sResultCallback = callback;
    }

    /**
     * The product's fields and the uid, or null when one that the payment needs is missing or
     * empty.
     */
    public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String uid) {
        for (String field : REQUIRED_FIELDS) {
            String value = productInfo.get(field);
            if (value == null || value.isEmpty()) {
                return null;
            }
        }
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        // A copy, so adding uid leaves the caller's table unchanged; fields beyond the required
        // ones pass through.
        Hashtable<String, String> orderInfo = new Hashtable<String, String>(productInfo);
        orderInfo.put("uid", uid);
        return orderInfo;
    }

    /**
     * Posts the order fields to the order address of the settings.
     */
    public static void getPayOrderId(Context context, Hashtable<String, String> orderInfo, SdkHttpListener listener) {
        // The answer comes to the listener on the main thread, exactly once.
        PluginHelper.post("PayOrderUrl", orderInfo, listener);
    }

    public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
        // adapter must not be null; its class name is logged.
        PluginHelper.LogD(LOG_TAG, "onPayResult(" + code + ", " + msg + ") from " + adapter.getClass().getSimpleName());
        if (sResultCallback != null) {
            sResultCallback.onResult(code, msg);
        }
    }
}
