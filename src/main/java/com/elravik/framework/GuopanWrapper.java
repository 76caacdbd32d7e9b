/*
 * Bridges the channel SDK reached through GPApiFactory to this plugin framework as one shared
 * instance used by the user and IAP adapters. initSDK registers the caller's adapter, sets up
 * activity lifecycle forwarding and starts the SDK on the main thread; the SDK's answer reaches
 * the caller later through an ILoginCallback. Login, re-login and account switches started from
 * the SDK's own UI all end in getAccessToken. It sends the SDK token and uid to the server and, on
 * an "ok" reply, sets isLogined and sUid. Those two fields and isInited are the shared state the
 * IAP adapter reads before paying.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravik.Util.SdkHttpListener;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUserObsv;

import java.util.Hashtable;

import org.json.JSONObject;

public class GuopanWrapper {
    private static final String SDK_VERSION = "3.1.1.2";
    private static final String PLUGIN_VERSION = "2.1.7_3.1.1.2";
    private static final String PLUGIN_ID = "137";
    private static final String CHANNEL = "Guopan";
    private static final String LOG_TAG = GuopanWrapper.class.getSimpleName();
    /**
     * Created on the first getInstance call and dropped by release; the next getInstance then
     * builds a fresh wrapper whose isInited and isLogined are false, so initSDK starts the SDK
     * again.
     */
    private static GuopanWrapper mInstance = null;
    private Context mContext = null;
    private boolean isLogined = false;
    private boolean isInited = false;
    private String sUid = "";
    /**
     * Set by initSDK according to the adapter's type; the SDK logout and account-switch observers
     * report through it.
     */
    private UserGuopan mUserAdapter = null;
    private IAPOnlineGuopan mIAPAdapter = null;

    public static GuopanWrapper getInstance() {
        if(mInstance == null){
            mInstance = new GuopanWrapper();
        }
        return mInstance;
    }

    public static void release(){
        mInstance = null;
    }

    /**
     * Returns at once, normally true, and the SDK outcome arrives later on listener: code 0 for
     * success, code 1 with a message for network error, params error or a pending update. The
     * context must be an Activity, since the SDK calls cast it to one, and cpInfo must hold AppID,
     * ClientKey and isShowLog.
     */
    public boolean initSDK(Context context, final Hashtable<String, String> cpInfo, Object adapter, final ILoginCallback listener){
    	
    	// The adapter is recorded before the isInited check, so a later call from another adapter
    	// still registers it even though the SDK is not started again.
    	if(adapter instanceof InterfaceUser)
    	{
    		mUserAdapter = (UserGuopan)adapter;	
    	}
    	else if(adapter instanceof InterfaceIAP)
    	{
    		mIAPAdapter = (IAPOnlineGuopan)adapter;	
    	}
    	
    	if(isInited) {
    	    return isInited;
        }else {
            // Set before the asynchronous init completes and cleared again on a network or
            // params error, so a later initSDK call starts the SDK again.
            isInited = true;
            mContext = context;

            // Lifecycle forwarding is registered only in this start path, so it is set up once per
            // SDK start, not on every initSDK call.
            setActivityCallback();	
    		
            PluginWrapper.runOnMainThread(new Runnable(){
    			@Override
    			public void run() {
    				 GPApiFactory.getGPApi().initSdk(mContext,cpInfo.get("AppID"), cpInfo.get("ClientKey"), new IGPSDKInitObsv()
    		            {
    		                @Override
    		                public void onInitFinish(GPSDKInitResult initResult)
    		                {
    		                	LogD("AppID:"+cpInfo.get("AppID"));
    		                    switch (initResult.mInitErrCode)
    		                    {
    		                    case 0:
    		                    	listener.onSuccessed(0, "init success!");
    		                        break;
    		                    case 1:
    		                    	isInited = false;
    		                    	listener.onFailed(1, "network error");
    		                        break;
    		                    case 2:
    		                    	isInited = false;
    		                    	listener.onFailed(1, "params error");
    		                        break;
    		                    // An available update is reported as a failure but leaves isInited
    		                    // true, so later initSDK calls return true without starting the
    		                    // SDK again.
    		                    case 3:
    		                    	listener.onFailed(1, "has update");
    		                        break;
    		                    // Any other code leaves the listener without a callback.
    		                    default:
    		                    	break;
    		                    }
    		                  
    		                }
    		            });
    		             // onCreate and onStart are fed to the SDK here once, since
    		             // setActivityCallback forwards only the later events (stop, resume,
    		             // restart, pause, new intent, destroy and activity result).
    		             GPApiFactory.getGPApi().onCreate((Activity)GuopanWrapper.this.mContext);
    		             GPApiFactory.getGPApi().onStart((Activity)GuopanWrapper.this.mContext);
    		             // Logging turns on only for the exact value "YES"; the entry must be
    		             // present because equals is called on it.
    		             GPApiFactory.getGPApi().setLogOpen(cpInfo.get("isShowLog").equals("YES"));
    		             // Logout clears isLogined and reports 7 to the user adapter; an account
    		             // switch re-verifies the new account with the server and reports 15 on
    		             // success or 16 on failure.
    		             GPApiFactory.getGPApi().setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
    		            	 @Override
    		            	 public void onSdkLogout() {
    		            		 //sdk登出回调
    		            		 LogD("sdk登出回调:登录成功");
    		            		 isLogined=false;
    		            		 mUserAdapter.actionResult(7, "logout success");
    		            	 }
    		            	 @Override
    		            	 public void onSdkSwitchAccount() {
    		            		 //sdk切换回调
    		            		 LogD("sdk切换回调:登录成功");
    		            		 LogD("可通过getLoginUin获取用户唯一uid");
    		            		 LogD("可通过getLoginToken获取用户的令牌");
    		            		 getAccessToken(new ILoginCallback() {
										
										@Override
										public void onSuccessed(int code, String msg) {
										    mUserAdapter.actionResult(15, msg);
										}
										
										@Override
										public void onFailed(int code, String msg) {
										    mUserAdapter.actionResult(16, msg);
										    
										}
									});
    		            		 
    		            	 }
    		            	});  //设置事件观察者，用于接收sdk内部发出的登出，切换账号回调
    				}
    			});
    		
    	}
    	return isInited;
    }
    
    /**
     * On SDK success the result comes from getAccessToken (code 2 with the server's ext); an SDK
     * failure reports 5 and a cancel reports 6 directly.
     */
    public void userLogin(final ILoginCallback listener) {
        PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				 // Only code 0 triggers server verification; a cancel (2) reports code 6 and an
				 // unknown code leaves the listener without any callback.
				 GPApiFactory.getGPApi().login((Activity)mContext, new IGPUserObsv()
		            {
		                public void onFinish(GPUserResult result)
		                {
		                    switch (result.mErrCode)
		                    {
		                    case 0: //0为登录成功，1为登录失败，2为登录取消，其余错误码不做处理
			   					 getAccessToken(listener);
		                        break;
		                    case 1:
		                    	isLogined = false;
		                    	//登录失败
		                    	listener.onFailed(5, "login fail!");
		                        break;
		                    case 2:
		                        //登录取消
		                    	listener.onFailed(6, "login cancel");
		                       	break;
		                    default:
		                    	break;
		                    }
		                }
		            });
			}
		});
   }
    
    /**
     * Works like userLogin but through the SDK's reLogin: an SDK failure reports 16, and a cancel
     * gets no callback at all.
     */
    public void accountSwitch(final ILoginCallback listener) {
        PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				 GPApiFactory.getGPApi().reLogin((Activity)mContext,new IGPUserObsv()
		            {
		                public void onFinish(GPUserResult result)
		                {
		                    switch (result.mErrCode)
		                    {
		                    case 0: //0为登录成功，1为登录失败，2为登录取消，其余错误码不做处理
		    					 getAccessToken(listener);
		                        break;
		                    case 1:
		                    	//登录失败
		                    	listener.onFailed(16, "accountSwitch fail!");
		                        break;
		                    case 2:
		                       //登录取消
		                        break;
		                    default:
		                    	break;
		                    }
		                }
		            });
			}
		});

    }
    /**
     * 用Hashtable方式将登录验证信息发送到服务器进行验证
     * @param listener
     */
    public void getAccessToken(final ILoginCallback listener){
    	// Hashtable rejects null values, so the SDK must return a non-null token and uid here; the
    	// plugin id and channel name identify this plugin to the server.
    	Hashtable<String, String> codeInfo = new Hashtable<String, String>();
        codeInfo.put("plugin_id",getPluginId());
        codeInfo.put("channel", CHANNEL);
        codeInfo.put("token",GPApiFactory.getGPApi().getLoginToken() );
        codeInfo.put("uid",GPApiFactory.getGPApi().getLoginUin() );
        LogD("getAccessTokenParams:" + codeInfo.toString());
        // The reply arrives as a string in onResponse, or onError is called when the request
        // fails.
        UserWrapper.getAccessToken(mContext, codeInfo, new SdkHttpListener() {

            @Override
            public void onResponse(String str) {
                LogD("getAccessToken response:" + str);
                try {
                    JSONObject jsonObj = new JSONObject(str);
                    String status = jsonObj.optString("status");
                    // A reply such as {"status":"ok","common":{"uid":"u1"},"ext":"x"} stores u1 as
                    // the user id and passes x with code 2; a missing common object throws and
                    // takes the catch path with code 5.
                    if(status != null && status.equals("ok")){
                        isLogined = true;

                        sUid = jsonObj.getJSONObject("common").optString("uid");
                        String ext = jsonObj.optString("ext");
                        if(ext == null) {
                            ext = "";
                        }
                        listener.onSuccessed(2, ext);

                    } else {
                        isLogined = false;
                        // The error text has no separator: error_no 101 and error "bad sign" give
                        // "error_no=101error=bad sign". A reply lacking data throws and lands in
                        // the catch below.
                        String errorCode = jsonObj.getJSONObject("data").optString("error_no");
                        String error = jsonObj.getJSONObject("data").optString("error");
                        listener.onFailed(5, "error_no=" + errorCode + "error=" + error);
                    }
                } catch (Exception e) {
                    LogE("getAccessToken response error", e);
                    isLogined = false;
                    listener.onFailed(5, "getAccessToken error");
                }
            }

            @Override
            public void onError() {
                isLogined = false;
                listener.onFailed(5, "getAccessToken onError");
            }
        });
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginId() {
    	return PLUGIN_ID;
    }
    
    /**
     * Holds the uid from the last successful server check and is empty until then; a logout does
     * not clear it.
     */
    public String getUserID(){
    	return sUid;
    }

    public boolean isLogined() {
        return isLogined;
    }
    
    /**
     * Overrides the flag that getAccessToken and the logout observer otherwise maintain.
     */
    public void setLogined(boolean islogined){
    	this.isLogined=islogined;
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Each forwarded event passes mContext cast to Activity, so it relies on initSDK having stored
     * an Activity. onNewIntent passes only the activity; the new Intent is not handed on.
     */
    protected void setActivityCallback(){
        PluginWrapper.setActivityCallback(new IActivityCallback() {

            @Override
            public void onStop() {
                GPApiFactory.getGPApi().onStop((Activity) mContext);
            }

            @Override
            public void onResume() {
                GPApiFactory.getGPApi().onResume((Activity) mContext);
            }

            @Override
            public void onRestart() {
                GPApiFactory.getGPApi().onRestart((Activity) mContext);
            }

            @Override
            public void onPause() {
                GPApiFactory.getGPApi().onPause((Activity) mContext);
            }

            @Override
            public void onNewIntent(Intent intent) {
                GPApiFactory.getGPApi().onNewIntent((Activity) mContext);
            }

            @Override
            public void onDestroy() {
                GPApiFactory.getGPApi().onDestroy((Activity) mContext);

            }


            @Override
            public void onActivityResult(int requestCode, int resultCode,
                                         Intent data) {
                GPApiFactory.getGPApi().onActivityResult((Activity) mContext, requestCode, resultCode, data);
            }
        });
    }

    /**
     * Uses the overload that takes an exception only when one is given, so callers may pass null
     * for a plain message.
     */
    protected void LogE(String msg, Exception e) {
        if(e == null) {
            PluginHelper.LogE(LOG_TAG, msg);
        }else {
            PluginHelper.LogE(LOG_TAG, msg, e);
        }
    }

    /**
     * A failure inside debug logging is logged as an error instead of reaching the caller.
     */
    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        }catch (Exception e) {
            LogE("LogD error", e);
        }
    }
}
