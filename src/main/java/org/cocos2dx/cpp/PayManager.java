/*
 * Routes an in-game purchase to one of three carrier billing SDKs, chosen by the SIM operator
 * code, and reports the result to the game through AppActivity.payCallBack. The singleton needs
 * init before startPay; startPay stores the purchase point in payIndex and then dispatches to the
 * matching pay method on the UI thread. Each SDK callback hops to the GL thread and reports status
 * 1 for success or 0 otherwise. On success it also starts a background thread that uploads the
 * product's price. Three lookup tables map a purchase point, in parallel, to a billing code, an
 * Egame alias and a product index.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.play.dserv.CheckTool;

import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

public final class PayManager {
	AppActivity activity;
	/**
	 * Every result callback reads this when it runs, not when the purchase starts, so it must not
	 * change before the pending purchase reports back.
	 */
	int payIndex; // 支付点，从1开始
	private String toolAlias; // 计费索引
	private static PayManager instance;

	/**
	 * Created lazily on the first call and shared afterwards; it has no activity until init runs.
	 */
	public static PayManager getInstance() {
		if (instance == null) {
			instance = new PayManager();
		}
		return instance;
	}

	/**
	 * 初始化支付需要的东西
	 * **/
	public final void init(final AppActivity activity) {
		// Stored at once so startPay can use it, but the SDKs are initialised only after the
		// delay. The Handler posts to the looper of the thread that calls init.
		this.activity = activity;
		
		// 在主线程延迟1000ms再跑初始化
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				GameInterface.initializeApp(activity);
				EgamePay.init(activity);
				CheckTool.a(activity);
			}
		}, 1000);
	}

	public final void startPay(final int payPoint) {
		this.payIndex = payPoint;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// There is no default case, but getCarrierType only ever returns 0, 1 or 2, so one
				// branch always runs.
				switch (getCarrierType(PayManager.this)) {
				case 0:
					payWithBilling(PayManager.this);
					break;
				case 1:
					payWithUnipay(PayManager.this);
					break;
				case 2:
					payWithEgame(PayManager.this);
					break;
				}
			}
		});
	}

	private void payWithBilling(PayManager payManager) {
		this.toolAlias = getBillingCode(payManager.payIndex);
		// 执行计费
		GameInterface.doBilling(payManager.activity, true, true, this.toolAlias,
				null, new GameInterface.IPayCallback() {
					@Override
					public void onResult(int resultCode, String billingIndex, Object obj) {
						// Code 1 is success, 2 is failure and anything else is a cancel; in every
						// case the raw code is passed as the third argument of payCallBack.
						switch (resultCode) {
						case 1: // 成功
							activity.runOnGLThread(new Runnable() {
								public void run() {
									// 发送成功
									AppActivity.payCallBack(payIndex, 1, resultCode);
									uploadPayInBackground(payManager, getProductIndex(payIndex));
								}
							});
							logger("购买道具：[" + billingIndex + "] 成功！");
							break;
						case 2: // 失败
							activity.runOnGLThread(new Runnable() {
								public void run() {
									// 发送失败
									AppActivity.payCallBack(payIndex, 0, resultCode);
								}
							});
							logger("购买道具：[" + billingIndex + "] 失败！");
							break;
						default:
							activity.runOnGLThread(new Runnable() {
								public void run() {
									// 发送取消
									AppActivity.payCallBack(payIndex, 0, resultCode);
								}
							});
							logger("购买道具：[" + billingIndex + "] 取消！");
							break;
						}
					}
				});
	}

	/**
	 * Flags other than 1, 2 and 3 send no payCallBack to the game; only the message goes to
	 * logger.
	 */
	private class UnipayResultListener implements Utils.UnipayPayResultListener {
		@Override
		public void PayResult(String payCode, int flag, int arg2, String error) {
			switch (flag) {
			case 1:
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送成功
						AppActivity.payCallBack(payIndex, 1, flag);
						uploadPayInBackground(PayManager.this, getProductIndex(payIndex));
					}
				});
				break;
			case 2:
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送失败
						AppActivity.payCallBack(payIndex, 0, flag);
					}
				});
				break;
			case 3:
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送取消
						AppActivity.payCallBack(payIndex, 0, flag);
					}
				});
				break;
			}
			logger("payCode:" + payCode + ";flag:" + flag + "error:" + error);
		}
	}

	private void payWithUnipay(PayManager payManager) {
		this.toolAlias = getBillingCode(payManager.payIndex);
		Utils.getInstances().pay(payManager.activity, this.toolAlias, new UnipayResultListener());
	}

	private void payWithEgame(PayManager payManager) {
		String chargeAlias = "TOOL1";
		// Several purchase points share an alias: points 3, 4, 5, 6 and 18 all charge TOOL3, and
		// an unlisted point keeps TOOL1.
		switch (payManager.payIndex) {
		case 1:
			chargeAlias = "TOOL1";
			break;

		case 2:
			chargeAlias = "TOOL2";
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 18:
			chargeAlias = "TOOL3";
			break;

		case 7:
			chargeAlias = "TOOL4";
			break;

		case 8:
			chargeAlias = "TOOL5";
			break;

		case 9:
			chargeAlias = "TOOL6";
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 19:
			chargeAlias = "TOOL7";
			break;

		case 14:
			chargeAlias = "TOOL8";
			break;

		case 15:
			chargeAlias = "TOOL9";
			break;

		case 16:
			chargeAlias = "TOOL10";
			break;

		case 17:
			chargeAlias = "TOOL11";
			break;


		case 20:
			chargeAlias = "TOOL12";
			break;

		}

		this.toolAlias = chargeAlias;

		// 处理充值请求
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("toolsAlias", this.toolAlias);

		EgamePay.pay(payManager.activity, paramsMap, new EgamePayListener() {
			@Override
			public void paySuccess(Map<String, String> params) {
				// Success and cancel both pass 0 as the result code, since those callbacks carry
				// none; only payFailed forwards the SDK's error code.
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送成功
						AppActivity.payCallBack(payIndex, 1, 0);
						uploadPayInBackground(PayManager.this, getProductIndex(payIndex));
						ChannelUtils.log();
					}
				});
			}

			@Override
			public void payFailed(Map<String, String> params, int errorInt) {
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送失败
						AppActivity.payCallBack(payIndex, 0, errorInt);
						logger("支付失败：erroCode:" + errorInt);
					}
				});
			}

			@Override
			public void payCancel(Map<String, String> params) {
				// 取消
				activity.runOnGLThread(new Runnable() {
					public void run() {
						// 发送失败
						AppActivity.payCallBack(payIndex, 0, 0);
						ChannelUtils.log();
					}
				});
			}
		});
	}

	/**
	 * The upload runs on a new thread so the synchronous send stays off the GL thread that calls
	 * this. The price comes from PAY.getPriceById, and the upload's outcome is ignored.
	 */
	private void uploadPayInBackground(
			PayManager payManager, final int productIndex) {
		new Thread(new Runnable() {
			public void run() {
				String activeChannel = ChannelUtils.getChannel(payManager.activity);
				int price = PAY.getPriceById(productIndex);
				GameDataUploader.uploadGamePayData(payManager.activity, activeChannel, "YOUR_GAME_ID", price);
			}
		}).start();
	}

	// 消息不显示，只交给空的日志入口
	private void logger(String log) {
		ChannelUtils.log();
	}

	/**
	 * Compares the SIM operator code exactly; a null or unlisted code falls back to 0, the same as
	 * the first group.
	 */
	private static int getCarrierType(PayManager payManager) {
		TelephonyManager tm = (TelephonyManager) payManager.activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = tm.getSimOperator();
		if (simOperator != null) {
			if (simOperator.equals("46000") || simOperator.equals("46002")
					|| simOperator.equals("46007")) {
				// 中国移动
				return 0;
			} else if (simOperator.equals("46001")) {
				// 中国联通
				return 1;
			} else if (simOperator.equals("46003")) {
				// 中国电信
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Points that share a product share a code, so point 12 gives "007". Unlisted points,
	 * including 0 and negative values, fall back to "001".
	 */
	private static String getBillingCode(int payIndex) {
		String billingCode = "001";
		switch (payIndex) {
		case 1:
			billingCode = "001";
			break;
		case 2:
			billingCode = "002";
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 18:
			billingCode = "003";
			break;
		case 7:
			billingCode = "004";
			break;
		case 8:
			billingCode = "005";
			break;
		case 9:
			billingCode = "006";
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 19:
			billingCode = "007";
			break;
		case 14:
			billingCode = "008";
			break;
		case 15:
			billingCode = "009";
			break;
		case 16:
			billingCode = "010";
			break;
		case 17:
			billingCode = "011";
			break;
		case 20:
			billingCode = "012";
			break;
		}
		return billingCode;
	}
	
	/**
	 * Mirrors getBillingCode as numbers, so point 19 gives 7 to match code "007". Point 1 and any
	 * unlisted point use the default 1.
	 */
	static int getProductIndex(int payIndex) {
		int productIndex = 1;
		switch (payIndex) {
		case 2:
			productIndex = 2;
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 18:
			productIndex = 3;
			break;
		case 7:
			productIndex = 4;
			break;
		case 8:
			productIndex = 5;
			break;
		case 9:
			productIndex = 6;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 19:
			productIndex = 7;
			break;
		case 14:
			productIndex = 8;
			break;
		case 15:
			productIndex = 9;
			break;
		case 16:
			productIndex = 10;
			break;
		case 17:
			productIndex = 11;
			break;
		case 20:
			productIndex = 12;
			break;
		}
		return productIndex;
	}

}
