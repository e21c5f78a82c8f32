/*
 * Plain stand-in for the China Unicom billing SDK, a billing service that is
 * not to be had here. A payment answers unpaid (flag 2, failed) unless a test
 * has called answerNext first.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {

	public interface UnipayPayResultListener {
		void PayResult(String payCode, int flag, int flag2, String error);
	}

	private static final Utils instance = new Utils();
	public static String lastPayCode;
	private static int nextFlag = 2;

	/** Tests only: the flag of the next payment (1 paid, 2 failed, 3 cancelled). */
	public static void answerNext(int flag) {
		nextFlag = flag;
	}

	public static Utils getInstances() {
		return instance;
	}

	public void pay(Context context, String payCode,
			UnipayPayResultListener listener) {
		int flag = nextFlag;
		nextFlag = 2;
		lastPayCode = payCode;
		listener.PayResult(payCode, flag, 0, flag == 1 ? null : "not paid");
	}
}
