/*
 * Plain stand-in for the China Telecom SDK's start-up check, which is not to
 * be had here: it only remembers the activity it was started with.
 */
package cn.play.dserv;

import android.app.Activity;

public class CheckTool {

	public static Activity checkedWith;

	public static void a(Activity activity) {
		checkedWith = activity;
	}
}
