package com.elravik.framework;

/**
 * Outcome of an SDK step (init, login, token check) with the plugin's result code.
 */
public interface ILoginCallback {
    /**
     * UserGuopan passes both cases to the game with the code unchanged.
     */
    void onSuccessed(int code, String msg);

    void onFailed(int code, String msg);
}
