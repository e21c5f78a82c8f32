/*
 * Static Android helpers that the download and launch flow calls to check, start and install
 * packages, write settings and measure storage. downloadDir is resolved once at class load and
 * ends in a separator, so callers append a file name directly. Activity starts add
 * FLAG_ACTIVITY_NEW_TASK because a service or application context may be passed in.
 */
package com.ralleren.notification.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public final class AppUtil {

	// 下载目录，以分隔符结尾
	public static final String downloadDir = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getPath() + File.separator;

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		// Null when the package has no launcher activity; the call then does nothing and raises no
		// error.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void putSetting(Context context, String key, String value) {
		PrefsStore.getInstance(context).putString(key, value);
	}

	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void stopService(Context context, Class<?> service) {
		context.stopService(new Intent(context, service));
	}

	// 路径还不存在时，取它最近的已存在的上级目录所在存储的可用空间
	public static long getFreeSpace(String path) {
		File file = new File(path);
		// Walks up to the nearest existing ancestor. A missing downloadDir + "a.apk" inside a
		// missing Downloads folder is measured on Downloads' parent, and a relative path with no
		// existing part ends at null, which gives 0.
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file == null ? 0 : file.getUsableSpace();
	}
}
