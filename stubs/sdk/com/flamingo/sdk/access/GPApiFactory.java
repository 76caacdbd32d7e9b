// Stand-in for the Guopan SDK, which cannot be had here: only what the plugin calls.
package com.flamingo.sdk.access;

public class GPApiFactory {
    private static final GPApi API = new GPApi();

    public static GPApi getGPApi() {
        return API;
    }
}
