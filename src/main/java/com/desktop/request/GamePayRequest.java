/*
 * Carries one payment report: the ids of the active-user report plus payType and price, readable
 * only by reflection. The tests expect payType 3 and a price from PAY, for example 800 for product
 * 4.
 */
package com.desktop.request;

public class GamePayRequest {
	private String deviceId;
	private String channel;
	private String packageName;
	private String gameId;
	private int payType;
	private int price;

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

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setPrice(int price) {
		this.price = price;
	}
}
