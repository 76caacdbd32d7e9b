/*
 * Implements the framework's payment interface for the channel SDK, and every outcome goes through
 * payResult to IAPWrapper.onPayResult. Constructing it starts SDK initialization through the
 * shared GuopanWrapper and reports that outcome as pay codes 5 and 6. A payment runs in stages:
 * checks of init, network and login (logging in first if needed), then a server request for an
 * order id, then the SDK buy call. The order id and channel product id saved by the order stage
 * are what the buy stage sends, so they hold the latest order's values.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;

import com.elravik.Util.SdkHttpListener;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.IGPPayObsv;

import java.text.DecimalFormat;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineGuopan implements
		InterfaceIAP {
	private static final String LOG_TAG = IAPOnlineGuopan.class
			.getSimpleName();

	private Context mContext = null;
	/**
	 * Points at this instance so the anonymous callbacks can hand it to initSDK and
	 * IAPWrapper.onPayResult.
	 */
	private IAPOnlineGuopan mAdapter = null;
	//本次交易的平台唯一订单号
	private String mOrderId = "";
	//本次交易的平台商品id
	private String mChannelProductId = "";

	/**
	 * The context must be an Activity, as it is cast to one for the SDK and for payment.
	 */
	public IAPOnlineGuopan(Context context) {
		mContext = context;
		mAdapter = this;
		//初始化sdk放在这里
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}
	
	@Override
	public String getOrderId(){
		return mOrderId;
	}
	
	/**
	 * getPluginId: 获取插件的 Id, 必须是固定的字符串
	 * 
	 * @return String
	 *            插件的Id
	 */
	@Override
	public String getPluginId() {
		LogD("getPluginId() invoked!");
		return GuopanWrapper.getInstance().getPluginId();
	}

	/**
	 * getPluginVersion: 获取插件的版本号
	 * 
	 * @return String
	 *            插件的版本号
	 */
	@Override
	public String getPluginVersion() {
		LogD("getPluginVersion() invoked!");
		return GuopanWrapper.getInstance().getPluginVersion();
	}

	/**
	 * getSDKVersion: 获取渠道的SDK版本号
	 * 
	 * @return String
	 *            渠道 SDK 的版本号
	 */
	@Override
	public String getSDKVersion() {
		LogD("getSDKVersion() invoked!");
		return GuopanWrapper.getInstance().getSDKVersion();
	}

	/**
	 * payForProduct: 支付接口 , 支付完成后支付结果的回调统一为 onPayResult 接口, (注意:必须在安卓主线程中回调)
	 * 
	 * @param productInfo
	 *            包含所有商品交易需要的信息
	 */
	@Override
	public void payForProduct(final Hashtable<String, String> productInfo) {

		LogD("payForProduct(" + productInfo.toString() + ")invoked!");

		// 主线程中调用
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// Codes sent from this stage: 1 when the SDK is not initialized, 3 without
				// network, and 1 with the message when the fallback login fails or is cancelled.
				if (!GuopanWrapper.getInstance().isInited()) {
					//SDK初始化失败
					payResult(1, "init fail");
					return;
				}
				// Check whether network is reachable
				if (!PluginHelper.networkReachable(mContext)) {
					payResult(3, "Network not available!");

					return;
				} else { // Network is reachable
					if (GuopanWrapper.getInstance().isLogined()) {
						getPayOrderId(productInfo);

					} else {
						// When not logged in, the account is logged in first, and the order
						// request starts only after the server has verified it.
						GuopanWrapper.getInstance().userLogin(new ILoginCallback() {

							@Override
							public void onFailed(int code, String msg) {
								payResult(1,"login fail,msg:" + msg);
							}

							@Override
							public void onSuccessed(int code, String msg) {
								getPayOrderId(productInfo);
							}
						});
					}
				}
			}
		});
		
	}

	/**
	 * setDebugMode: 未使用
	 * 
	 * @param bDebug
	 */
	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}

	/**
	 * 配置第三方 SDK 需要的key值
	 * 
	 * @param cpInfo
	 */
	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {

		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");

		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// The init outcome is reported as pay codes: 5 on success and 6 on failure, which
				// includes the update-available case that GuopanWrapper reports as a failure.
				ILoginCallback listener = new ILoginCallback() {

					@Override
					public void onFailed(int code, String msg) {
						payResult(6,msg);
					}

					@Override
					public void onSuccessed(int code, String msg) {
						payResult(5, msg);
					}
				};

				// initSDK normally returns true at once, so code 6 here covers only a false
				// return; the real outcome comes through listener.
				if (!GuopanWrapper.getInstance().initSDK(mContext, cpInfo,
						mAdapter, listener)) {
					payResult(6,"GuopanWrapper.getInstance().initSDK return false");
				}

			}
		});
		
	}

	/**
	 * 获取订单 OrderId, 成功后调用SDK支付
	 * 
	 * @param productInfo
	 */
	private void getPayOrderId(Hashtable<String, String> productInfo) {
		// The user id is the one saved by the last server login check; a null order table stops
		// the payment with code 4 before any request is made.
		Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(productInfo, GuopanWrapper.getInstance().getUserID());
		if(orderInfo==null){
			payResult(4,"something is null");
			return;
		}
		orderInfo.put("plugin_id", getPluginId());
		LogD("orderInfo:"+orderInfo.toString());
		IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {
			@Override
			public void onResponse(String str) {
				LogD("getPayOrderId onResponse:"+str);
				try {
					JSONObject jsonObject = new JSONObject(str);
					// getString throws when status, order_id or channel_product_id is missing, so
					// any such reply ends as code 1 through the catch.
					String status = jsonObject.getString("status");
					if(status!=null && status.equals("ok")){
						//data中包含订单信息
						JSONObject dataJsonObj = jsonObject.getJSONObject("data");
						//AnySDK后台处理的订单号
     				    mOrderId = dataJsonObj.getString("order_id");
     				    mChannelProductId = dataJsonObj.getString("channel_product_id");
						// payInSDK posts its SDK work to the main thread itself, so it can be
						// called from this network callback.
						payInSDK(productInfo);
					}else{
						//订单获取失败
						payResult(1, "status error");
					}
				} catch (JSONException e) {
					LogE("getPayOrderId response error", e);
					payResult(1, "getPayOrderId onResponse error");
				}
			}

			@Override
			public void onError() {
				payResult(1, "getPayOrderId onError");
			}
		});
		
	}
	private void payInSDK(final Hashtable<String, String> productInfo){
		try {
			final String productPrice = productInfo.get("Product_Price");
			final String productCount = productInfo.get("Product_Count");
			final String productName = productInfo.get("Product_Name");
			final String ext;
			if(productInfo.get("EXT") == null) {
            	ext = "";
            } else {
            	ext = productInfo.get("EXT");
            }
			// Price and count are clamped: "0.001" becomes 0.01, "12.5" formats as "12.50", and a
			// count of "0" or "-3" becomes 1. A null or non-numeric price or count throws and is
			// reported as code 1 by the catch below.
			float price = Float.parseFloat(productPrice) < 0.01f ? 0.01f : Float.parseFloat(productPrice);
            int quantity = Integer.parseInt(productCount) < 1? 1 : Integer.parseInt(productCount);
            final String money = new DecimalFormat("0.00").format(price);
            LogD("pay params:"+productInfo);
	   		PluginWrapper.runOnMainThread(new Runnable() {
	
	   			@Override
	   			public void run() {
	   				GPSDKGamePayment payment = new GPSDKGamePayment();
	
	   					payment.mItemId = mChannelProductId;
	
	   					payment.mItemName = productName;
	
	   					payment.mPaymentDes = productName;
	
	   					// Current and original price both come from the formatted string, so the
	   					// SDK sees the same value for each.
	   					payment.mItemPrice = Float.parseFloat(money);
	
	   					payment.mItemOrigPrice = Float.parseFloat(money);
	
	   					payment.mItemCount = quantity;
	
	   					// The server order id becomes the SDK serial number, which ties the SDK
	   					// payment to the order created in getPayOrderId.
	   					payment.mSerialNumber = mOrderId;
	
	   					payment.mCurrentActivity = (Activity) mContext;
	
	   					// EXT is passed through unchanged, or as an empty string when absent.
	   					payment.mReserved = ext;
	   					GPApiFactory.getGPApi().buy(payment, new IGPPayObsv()
	   	                {
	   	                    @Override
	   	                    public void onPayFinish(GPPayResult paymentResult)
	   	                    {
	   	                        int code = paymentResult.mErrCode;
	   	                        // 0 and 7 both count as success and 4 is a user cancel. 6 means
	   	                        // the result is still being confirmed and sends no payResult, so
	   	                        // the caller gets no callback for it. Any other code reports 1
	   	                        // with the code appended, e.g. "pay fail ! 3".
	   	                        switch (code)
	   	                        {
	   	                            case 0:
	   	                            case 7:
	   	        						payResult(0, "pay success!");
	   	                                break;
	   	                            case 4:
	   	        						payResult(2, "pay cancel!");
	   	                                // 支付被用户取消
	   	                                break;
	   	                            case 6:
	   	                            	// 支付结果确认中，只记录日志
	   	                            	LogD("后台轮询购买");
	   	                                break;
	   	                            default:
	   	            						payResult(1, "pay fail ! " + code);
	   	                        }
	   	                    }
	   	                });
	   					}
	   				});
		}catch (Exception e) {
		    LogE("payInSDK error", e);
			payResult(1, "payInSDK error");
		}
	}
	

	protected void LogE(String msg, Exception e) {
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}

	/**
	 * 支付结果回调
	 * 
	 * @param ret
	 *            支付结果
	 * @param msg
	 *            结果描述
	 */
	public void payResult(int ret, String msg) {
		// Every outcome of init, login, order and payment passes through here, tagged with this
		// adapter.
		LogD("payResult( " + ret + ", " + msg + ") invoked!");
		IAPWrapper.onPayResult(mAdapter, ret, msg);
	}


}
