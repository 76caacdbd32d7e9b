/*
 * Implements the user plugin over the GuopanWrapper singleton. The constructor reads the settings
 * and has GuopanWrapper init the SDK on the main thread, passing itself and mPassOn. Login,
 * status, uid and version queries all delegate to the singleton. Results reach UserWrapper through
 * actionResult: init and login codes as given, and account switch mapped to 15 on success or 16 on
 * failure.
 */
package com.elravik.framework;

import android.content.Context;

import java.util.Hashtable;

/**
 * Guopan user plugin: login and account switch through GuopanWrapper, results to UserWrapper.
 */
public class UserGuopan implements InterfaceUser {
    private static final String LOG_TAG = UserGuopan.class.getSimpleName();

    private Context mContext = null;
    // Init and login codes reach the game as they are.
    private final ILoginCallback mPassOn = new ILoginCallback() {
        @Override
        public void onSuccessed(int code, String msg) {
            actionResult(code, msg);
        }

        @Override
        public void onFailed(int code, String msg) {
            actionResult(code, msg);
        }
    };

    /**
     * Construction triggers SDK init; as GuopanWrapper only inits once, a later instance just
     * registers itself as the user adapter.
     */
    public UserGuopan(Context context) {
        mContext = context;
        // The settings are read on the calling thread, so a missing developerInfo.properties
        // throws from this constructor.
        final Hashtable<String, String> cpInfo = PluginHelper.getParamsInfo();
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Passing this adapter lets the singleton report through it. The tests show that a
                // second adapter built before GuopanWrapper.release gets no init result.
                GuopanWrapper.getInstance().initSDK(mContext, cpInfo, UserGuopan.this, mPassOn);
            }
        });
    }

    @Override
    public void login() {
        GuopanWrapper.getInstance().userLogin(mPassOn);
    }

    @Override
    public void accountSwitch() {
        // The SDK's own code is dropped. The game sees only 15 or 16 with the message, for example
        // "15:verified by Guopan" in the tests.
        GuopanWrapper.getInstance().accountSwitch(new ILoginCallback() {
            @Override
            public void onSuccessed(int code, String msg) {
                actionResult(15, msg);
            }

            @Override
            public void onFailed(int code, String msg) {
                actionResult(16, msg);
            }
        });
    }

    @Override
    public boolean isLogined() {
        return GuopanWrapper.getInstance().isLogined();
    }

    @Override
    public String getUserID() {
        // Returns whatever uid the singleton holds. The tests expect "game_" followed by the SDK's
        // uin after a login.
        return GuopanWrapper.getInstance().getUserID();
    }

    @Override
    public String getPluginId() {
        return GuopanWrapper.getInstance().getPluginId();
    }

    @Override
    public String getPluginVersion() {
        return GuopanWrapper.getInstance().getPluginVersion();
    }

    @Override
    public String getSDKVersion() {
        return GuopanWrapper.getInstance().getSDKVersion();
    }

    @Override
    public void setDebugMode(boolean bDebug) {
        PluginHelper.LogD(LOG_TAG, "setDebugMode(" + bDebug + ") invoked! it is not used.");
    }

    public void actionResult(int code, String msg) {
        PluginHelper.LogD(LOG_TAG, "actionResult(" + code + ", " + msg + ") invoked!");
        // Passing this lets UserWrapper log which adapter class reported.
        UserWrapper.onActionResult(this, code, msg);
    }
}
