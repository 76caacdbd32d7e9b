package com.elravik.framework;

/**
 * The game's receiver of a plugin's action or payment results.
 */
public interface IResultCallback {
    /**
     * Codes are per plugin: 5 is init success for payment but login failure for user.
     */
    void onResult(int code, String msg);
}
