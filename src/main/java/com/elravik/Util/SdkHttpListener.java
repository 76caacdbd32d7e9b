package com.elravik.Util;

/**
 * Answer of a plugin's HTTP request to the game's server, delivered on the main thread.
 */
public interface SdkHttpListener {
    /**
     * PluginHelper.post calls exactly one of these, once per request.
     */
    void onResponse(String response);

    /**
     * Carries no cause; the failure is only logged.
     */
    void onError();
}
