/*
 * Plain stand-in for the China Mobile billing SDK, a billing service that is
 * not to be had here. A billing answers unpaid (2, failed) unless a test has
 * called answerNext first.
 */
package cn.cmgame.billing.api;

import android.app.Activity;

public class GameInterface {

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public static Activity initializedWith;
	public static String lastBillingIndex;
	private static int nextResult = 2;

	/** Tests only: the result of the next billing (1 paid, 2 failed, 3 cancelled). */
	public static void answerNext(int resultCode) {
		nextResult = resultCode;
	}

	public static void initializeApp(Activity activity) {
		initializedWith = activity;
	}

	public static void doBilling(Activity activity, boolean useSms,
			boolean isRepeated, String billingIndex, String cpParam,
			IPayCallback callback) {
		int resultCode = nextResult;
		nextResult = 2;
		lastBillingIndex = billingIndex;
		callback.onResult(resultCode, billingIndex, null);
	}
}
