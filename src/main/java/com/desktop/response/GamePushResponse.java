/*
 * Describes one game pushed for download. It is Serializable so it can travel as an Intent extra,
 * which the service test passes under data_file, and it is filled by reflection because it has
 * only getters.
 */
package com.desktop.response;

import java.io.Serializable;

/**
 * 推送的游戏
 */
public class GamePushResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id; // 推送id，也是通知id
	private String name;
	private String apkName;
	private String packageName;
	private String downloadUrl;
	private long apkSize;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getApkName() {
		return apkName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public long getApkSize() {
		return apkSize;
	}
}
