/*
 * Carries one active-user report as four string ids. It has setters but no getters, so its fields
 * can only be read by reflection, as Gson does when it serializes them under their field names.
 */
package com.desktop.request;

public class GameActiveRequest {
	private String deviceId;
	private String channel;
	private String packageName;
	private String gameId;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
}
