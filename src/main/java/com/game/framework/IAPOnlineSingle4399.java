/*
 * Connects the 4399 single-player operate-center SDK to the framework's InterfaceIAP payment
 * interface. The constructor reads the debug flag and channel parameters. It then uses the main
 * thread to load the last order id from shared preferences, configure and init
 * SingleOperateCenter, and set isInited. payForProduct checks init and network, gets an order id
 * from the server through IAPWrapper, saves it, works out the amount and calls recharge. All
 * outcomes go through payResult to IAPWrapper.onPayResult as numeric codes, and mOrderId links the
 * server response to the recharge call.
 */
package com.game.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;

import com.game.Util.SdkHttpListener;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineSingle4399 implements InterfaceIAP {
	private static final String PLUGIN_ID = "422";
	private static final String SDK_VERSION = "1.3.3";
	private static final String PLUGIN_VERSION = "2.0.4" + "_" + SDK_VERSION;// x.x.x(_x.x.x)
	private static final String LOG_TAG = "IAPOnlineSingle4399";
	private static final int PAYRESULT_EXIT = 30001;

	private Context mContext = null;
	/**
	 * Always this instance; payResult passes it to IAPWrapper as the plugin that is reporting.
	 */
	private InterfaceIAP mAdapter = null;

	private OperateCenterConfig mOpeConfig;
	private SingleOperateCenter mOpeCenter;

	private boolean mDebug = false;
	private boolean isInited = false;
	/**
	 * Loaded from the "my_order" preferences at init, with the text "orderid is null" when nothing
	 * is stored. Each successful server response replaces it before recharge uses it.
	 */
	private String mOrderId = null;
	private String mChannelProductId = null;

	/**
	 * pref and editor are assigned only inside the main-thread init runnable. getPayOrderId writes
	 * through editor, so it depends on the isInited check in payForProduct.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	/**
	 * 初始化4399支付sdk.
	 * 
	 * @param context
	 */
	public IAPOnlineSingle4399(Context context) {
		mContext = context;
		mAdapter = this;

		/**
		 * <li>调试模式(调试模式下会输出详细log，正式发布时切记要关闭)</li>
		 */
		mDebug = PluginHelper.getDebugModeStatus();

		// cp settings config
		final Hashtable<String, String> cpInfo = PluginHelper.getParamsInfo();
		configDeveloperInfo(cpInfo);
	}

	/**
	 * 设置渠道商参数.
	 * 
	 * @param cpInfo
	 *            , 渠道商提供的参数 include AppKey、SupportExcess
	 */
	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");

		setActivityCallback();

		// isInited turns true only after mOpeCenter.init, so a payment request made before this
		// runnable runs reports code 1 "init fail".
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				pref = mContext.getSharedPreferences("my_order",
						Context.MODE_PRIVATE);
				editor = pref.edit();
				mOrderId = pref.getString("orderid", "orderid is null");
				LogD("orderid=" + mOrderId);

				// 获取应用的信息
				String appKey = cpInfo.get("Single4399AppKey");
				String supportExcessStr = cpInfo.get("Single4399SupportExcess");
				// parseBoolean gives false for null and for any text other than "true", ignoring
				// case.
				boolean supportExcess = Boolean
						.parseBoolean(supportExcessStr);

				/**
				 * <li>初始化配置</li>
				 */
				int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				if ("portrait".equals(PluginHelper.getApplicationOrientation())) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}

				mOpeCenter = SingleOperateCenter.getInstance();
				new OperateCenterConfig.Builder(mContext)
						.setDebugEnabled(mDebug).setOrientation(orientation)
						.setSupportExcess(supportExcess).setGameKey(appKey)
						.setGameName(PluginHelper.getApplicationName()).build();

				/**
				 * <li>单机充值回调</li>
				 */
				SingleOperateCenter.SingleRechargeListener singleRechargeListener = new SingleOperateCenter.SingleRechargeListener() {

					@Override
					public void onRechargeFinished(boolean success, String msg) {
						LogD("Pay: [" + msg + "]");
						// Only failures are reported here. Success is reported from
						// notifyDeliverGoods, once the SDK says goods can be delivered.
						if (!success) {
							payResult(1, msg);
						}
					}

					@Override
					public synchronized boolean notifyDeliverGoods(
							boolean canDeliverGoods, RechargeOrder order) {
						boolean result = false;
						// Returning true tells the SDK the goods were delivered. When the order
						// state is abnormal it returns false and sends no payResult.
						if (canDeliverGoods) {
							LogD("单机充值发放物品, [" + order + "]");
							payResult(0,
									"pay success");
							result = true;
						} else {
							LogD("单机充值查询到的订单状态不正常，建议不要发放物品");
						}

						return result;
					}
				};

				/**
				 * <li>初始化</li>
				 */
				mOpeCenter.init((Activity) mContext, singleRechargeListener);
				isInited = true;
				// Code 5 tells the framework that initialization succeeded.
				payResult(5, "init success");
			}

		});

	}

	@Override
	public void payForProduct(final Hashtable<String, String> curCPInfo) {
		LogD("payForProduct(" + curCPInfo.toString() + ")invoked!");

		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!isInited) {
					payResult(1, "init fail");
					return;
				}

				if (!PluginHelper.networkReachable(mContext)) {
					payResult(3,
							"Network not available!");
					return;
				}

				getPayOrderId(curCPInfo);

			}
		});

	}

	@Override
	public String getOrderId() {
		LogD("getPluginVersion() invoked!");
		return mOrderId;
	}

	@Override
	public String getPluginId() {
		LogD("getPluginVersion() invoked!");
		return PLUGIN_ID;
	}

	@Override
	public String getPluginVersion() {
		LogD("getPluginVersion() invoked!");
		return PLUGIN_VERSION;
	}

	@Override
	public String getSDKVersion() {
		LogD("getSDKVersion() invoked!");
		return SDK_VERSION;
	}

	/**
	 * True when any public method of this class, inherited ones such as those from Object
	 * included, has exactly that name. Parameters are ignored, so "wait" also returns true.
	 */
	public boolean isFunctionSupported(String funcName) {
		LogD("isFunctionSupported(" + funcName + ") invoked!");
		boolean ret = false;

		Method[] methods = IAPOnlineSingle4399.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(funcName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public void setDebugMode(boolean debug) {
		LogD("setDebugMode(" + debug + ") invoked! it is not used.");
	}

	private void getPayOrderId(final Hashtable<String, String> productInfo) {
		// Role_Id serves as the user id for building the order. A null from
		// IAPWrapper.getOrderInfo is reported as code 4.
		String userID = productInfo.get("Role_Id");
		Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(
				productInfo, userID);
		if (orderInfo == null) {
			payResult(4,
					"something is null");
			return;
		}

		orderInfo.put("plugin_id", getPluginId());
		LogD("orderInfo:" + orderInfo.toString());
		IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {

			@Override
			public void onResponse(String msg) {
				LogD(msg);
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String status = jsonObject.getString("status");
					// Only status "ok" goes on, and data.order_id and data.channel_product_id must
					// both be present. A missing key or non-JSON text throws JSONException and is
					// reported as code 1.
					if (status != null && status.equals("ok")) {
						JSONObject jsonResult = jsonObject
								.getJSONObject("data");
						mOrderId = jsonResult.getString("order_id");
						mChannelProductId = jsonResult
								.getString("channel_product_id");

						// commit writes synchronously, so the id survives a restart and is
						// reloaded by the next init.
						editor.putString("orderid", mOrderId);
						editor.commit();
						LogD("orderid2=" + pref.getString("orderid", "null"));

						payInSDK(productInfo);
					} else {
						payResult(1, msg);
					}
				} catch (JSONException e) {
					LogE("getPayOrderId response error", e);
					payResult(1,
							"getPayOrderId onResponse error");
				}

			}

			@Override
			public void onError() {
				payResult(3, "onError");

			}
		});

	}

	private void payInSDK(final Hashtable<String, String> productInfo) {
		try {
			final String productName = productInfo.get("Product_Name");
			final String productPrice = productInfo.get("Product_Price");
			final String productCount = productInfo.get("Product_Count");


            int count = 1;
			// A count below 1 becomes 1, and a null or non-numeric count throws
			// NumberFormatException, reported as code 1. Example: price "6.5" and count "3" give
			// 19.5, which intValue truncates to 19; price "0.5" and count "1" give 0, which is
			// raised to 1.
			if (Integer.parseInt(productCount) < 1) {
				count = 1;
			} else {
				count = Integer.parseInt(productCount);
			}

			BigDecimal unitPrice = new BigDecimal(productPrice);
			BigDecimal quantity = new BigDecimal(count);
			int total = unitPrice.multiply(quantity).intValue();
			final int money = total < 1 ? 1 : total;

			LogD("pay params:");
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The SDK receives the whole-number amount as a string, with the order id
					// saved from the server response.
					mOpeCenter.recharge(mContext, "" + money, productName,
							mOrderId);
				}
			});
		} catch (Exception e) {
			LogE("payInSDK error", e);
			payResult(1, "payInSDK error");
		}
	}

	// 设定当前 Activity 回调
	protected void setActivityCallback() {

		PluginWrapper.setActivityCallback(new IActivityCallback() {
			@Override
			public void onStop() {
			}

			@Override
			public void onResume() {
			}

			@Override
			public void onRestart() {
			}

			@Override
			public void onPause() {
			}

			@Override
			public void onNewIntent(Intent intent) {
			}

			@Override
			public void onDestroy() {

				// Only destruction releases the operate center; the other lifecycle callbacks do
				// nothing.
				mOpeCenter.destroy();
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
			}
		});
	}

	/**
	 * Codes used here: 0 paid, 1 failure, 3 network error, 4 missing order info, 5 init success.
	 */
	public void payResult(int ret, String msg) {
		LogD("payResult( " + ret + ", " + msg + ") invoked!");
		IAPWrapper.onPayResult(mAdapter, ret, msg);
	}

	protected void LogE(String msg, Exception e) {
		if (null == e) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	/**
	 * If logging itself throws, the error is routed to LogE and not passed to the caller.
	 */
	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
}
