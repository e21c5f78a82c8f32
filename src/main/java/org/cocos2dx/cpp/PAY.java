/*
 * Looks prices up by 1-based product number: getPriceById(4) reads prices[3], which is 800, while
 * any number outside 1 to 12 throws ArrayIndexOutOfBoundsException.
 */
package org.cocos2dx.cpp;

public final class PAY {

	// 商品1-12的价格，单位：分
	private static final int[] prices = { 200, 400, 600, 800, 1000, 1200,
			1500, 2000, 2000, 2500, 2900, 3000 };

	public static int getPriceById(int productIndex) {
		return prices[productIndex - 1];
	}
}
