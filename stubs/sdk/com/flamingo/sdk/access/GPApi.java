// Stand-in for the Guopan SDK, which cannot be had here: only what the plugin calls.
// Init answers later on the main thread and succeeds for a non-empty AppID and ClientKey, every
// login hands out a fresh uin and token, and buy answers unpaid. Only a test's own call to
// setNextAnswer or setNextToken changes the next answer. It keeps what reached it, so that a test
// can look and raise the SDK's own events.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GPApi {
    /** Code that buy answers unless a test sets another: not paid. */
    public static final int UNPAID = 1;

    private final Map<String, Integer> mNextAnswers = new HashMap<String, Integer>();
    private String mNextToken = null;
    private int mLogins = 0;
    private String mLoginUin = "";
    private String mLoginToken = "";

    /** Lifecycle and activity-result calls by name: the Activity first, then any codes. */
    public final Map<String, Object[]> lifecycle = new HashMap<String, Object[]>();
    public GPSDKGamePayment lastPayment = null;
    public IGPSDKInnerEventObserver innerEventObserver = null;

    /** Test hook: the next call of that name (initSdk, login, reLogin, buy) answers code. */
    public void setNextAnswer(String call, int code) {
        mNextAnswers.put(call, code);
    }

    /** Test hook: the next successful login hands out this token. */
    public void setNextToken(String token) {
        mNextToken = token;
    }

    private int answer(String call, int otherwise) {
        Integer next = mNextAnswers.remove(call);
        return next != null ? next : otherwise;
    }

    public void initSdk(Context context, String appId, String clientKey, IGPSDKInitObsv observer) {
        boolean complete = appId != null && !appId.isEmpty() && clientKey != null && !clientKey.isEmpty();
        GPSDKInitResult result = new GPSDKInitResult();
        result.mInitErrCode = answer("initSdk", complete ? 0 : 2);
        new Handler(Looper.getMainLooper()).post(() -> observer.onInitFinish(result));
    }

    public void login(Activity activity, IGPUserObsv observer) {
        userResult("login", observer);
    }

    public void reLogin(Activity activity, IGPUserObsv observer) {
        userResult("reLogin", observer);
    }

    private void userResult(String call, IGPUserObsv observer) {
        GPUserResult result = new GPUserResult();
        result.mErrCode = answer(call, 0);
        if (result.mErrCode == 0) {
            mLogins++;
            mLoginUin = "10" + mLogins;
            mLoginToken = mNextToken != null ? mNextToken : UUID.randomUUID().toString();
            mNextToken = null;
        }
        observer.onFinish(result);
    }

    public String getLoginUin() {
        return mLoginUin;
    }

    public String getLoginToken() {
        return mLoginToken;
    }

    public void buy(GPSDKGamePayment payment, IGPPayObsv observer) {
        lastPayment = payment;
        GPPayResult result = new GPPayResult();
        result.mErrCode = answer("buy", UNPAID);
        observer.onPayFinish(result);
    }

    /** The stand-in writes no log of its own. */
    public void setLogOpen(boolean open) {
    }

    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        innerEventObserver = observer;
    }

    public void onCreate(Activity activity) {
        lifecycle.put("onCreate", new Object[] {activity});
    }

    public void onStart(Activity activity) {
        lifecycle.put("onStart", new Object[] {activity});
    }

    public void onResume(Activity activity) {
        lifecycle.put("onResume", new Object[] {activity});
    }

    public void onPause(Activity activity) {
        lifecycle.put("onPause", new Object[] {activity});
    }

    public void onStop(Activity activity) {
        lifecycle.put("onStop", new Object[] {activity});
    }

    public void onRestart(Activity activity) {
        lifecycle.put("onRestart", new Object[] {activity});
    }

    public void onNewIntent(Activity activity) {
        lifecycle.put("onNewIntent", new Object[] {activity});
    }

    public void onDestroy(Activity activity) {
        lifecycle.put("onDestroy", new Object[] {activity});
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        lifecycle.put("onActivityResult", new Object[] {activity, requestCode, resultCode, data});
    }
}
