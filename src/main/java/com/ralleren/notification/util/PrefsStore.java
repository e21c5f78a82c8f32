/*
 * Keeps one shared wrapper around the private "settings" preferences file, tied to the application
 * context so that activities and services share it. getInstance is synchronized and rebuilds the
 * instance when it gets a different Application.
 */
package com.ralleren.notification.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的设置存储，每个Application只有一个实例
 */
public final class PrefsStore {
	private static PrefsStore instance;
	private final Context context;
	private final SharedPreferences preferences;

	private PrefsStore(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static synchronized PrefsStore getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new PrefsStore(app);
		}
		return instance;
	}

	public void putString(String key, String value) {
		// commit is synchronous, so the value is stored by the time putString returns.
		preferences.edit().putString(key, value).commit();
	}
}
