/*
 * Reads the UMENG_CHANNEL entry from the application meta-data once and caches it as a string in a
 * static field, which the statistics uploads use.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class ChannelUtils {

	public static String channel = null;
	public static String cachedChannel = null;
	public static String displayTitle = "侏罗纪捕龙";

	/**
	 * The package manager is queried only while channel is null or empty. A missing key or a
	 * failed lookup returns null, and the next call tries again.
	 */
	public final static String getChannel(Context context) {
		if (TextUtils.isEmpty(channel)) {

			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_META_DATA).applicationInfo;
				Object object = appInfo.metaData.get("UMENG_CHANNEL");
				if (null != object) {
					if (object instanceof String) {
						channel = (String) object;
					}
					if (object instanceof Integer) {
						channel = String.valueOf(object);
					}
					// Whatever type the value has, it ends up as its string form, so an integer
					// 1001 becomes "1001".
					channel = String.valueOf(object);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return channel;
	}

	// 日志入口，故意为空
	public static void log() {
	}
}
