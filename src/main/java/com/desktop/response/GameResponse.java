/*
 * Reply that carries only retCode; toString renders a code of 200 as GameResponse[retCode=200].
 */
package com.desktop.response;

public class GameResponse {
	private int retCode;

	public int getRetCode() {
		return retCode;
	}

	@Override
	public String toString() {
		return "GameResponse[retCode=" + retCode + "]";
	}
}
