package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

/**
 * The game's side of the user plugins: verifies a login with the game's server and hands action
 * results to the callback that the game set.
 */
public class UserWrapper {
    private static final String LOG_TAG = UserWrapper.class.getSimpleName();
    /**
     * One callback per process; a later set replaces it, and with none the results are only
     * logged.
     */
    private static IResultCallback sResultCallback = null;

    public static void setResultCallback(IResultCallback callback) {
        sResultCallback = callback;
    }

    /**
     * Posts the login fields to the login-verification address of the settings.
     */
    public static void getAccessToken(Context context, Hashtable<String, String> codeInfo, SdkHttpListener listener) {
        // The answer comes on the main thread; with the server unreachable onError follows, which
        // the tests expect as user result 5:getAccessToken onError.
        PluginHelper.post("LoginCheckUrl", codeInfo, listener);
    }

    public static void onActionResult(InterfaceUser adapter, int code, String msg) {
        // adapter must not be null; its class name is logged.
        PluginHelper.LogD(LOG_TAG, "onActionResult(" + code + ", " + msg + ") from " + adapter.getClass().getSimpleName());
        if (sResultCallback != null) {
            sResultCallback.onResult(code, msg);
        }
    }
}
