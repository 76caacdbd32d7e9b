// Stand-in for the Guopan SDK, which cannot be had here: only what the plugin calls.
package com.flamingo.sdk.access;

public class GPPayResult {
    public int mErrCode;
}
