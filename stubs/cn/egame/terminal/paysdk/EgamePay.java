/*
 * Plain stand-in for the China Telecom billing SDK, a billing service that is
 * not to be had here. A payment answers unpaid (payFailed) unless a test has
 * called answerNext first.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

public class EgamePay {

	public static final int PAID = 1;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR_NOT_PAID = -1;

	public static Activity initializedWith;
	public static Map<String, String> lastParams;
	private static int nextResult = FAILED;

	/** Tests only: the result of the next payment (PAID, FAILED or CANCELLED). */
	public static void answerNext(int result) {
		nextResult = result;
	}

	public static void init(Activity activity) {
		initializedWith = activity;
	}

	public static void pay(Activity activity, Map<String, String> params,
			EgamePayListener listener) {
		int result = nextResult;
		nextResult = FAILED;
		lastParams = params;
		if (result == PAID) {
			listener.paySuccess(params);
		} else if (result == CANCELLED) {
			listener.payCancel(params);
		} else {
			listener.payFailed(params, ERROR_NOT_PAID);
		}
	}
}
