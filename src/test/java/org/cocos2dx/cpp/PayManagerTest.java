/*
 * Drives PayManager.startPay on an AppActivity built in setup, with the SIM operator code choosing
 * among GameInterface, Utils and EgamePay. pay reports which class was asked and with which code,
 * plus the last payCallBack log line, which shows what the game was told. Paid results must also
 * upload one pay record.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.desktop.server.StatsServer;
import com.google.gson.JsonObject;
import com.unicom.dcLoader.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
	private StatsServer stats;
	private ShadowTelephonyManager telephony;

	@Before
	public void startGame() throws Exception {
		stats = new StatsServer();
		telephony = shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(TelephonyManager.class));
		telephony.setSubscriberId("460002222222222");
		// Building the activity runs PayManager.getInstance().init with it before any pay.
		Robolectric.buildActivity(AppActivity.class).create().start().resume();
	}

	@After
	public void stopStats() {
		stats.stop();
	}

	/** Pays on the given SIM; gives the SDK asked and its code, then the pay result the game got. */
	private String pay(String simOperator, int payPoint) {
		// These statics persist across calls, so they are cleared to tell which class this pay
		// reached.
		GameInterface.lastBillingIndex = null;
		Utils.lastPayCode = null;
		EgamePay.lastParams = null;
		telephony.setSimOperator(simOperator);
		PayManager.getInstance().startPay(payPoint);
		// EgamePay is assumed when neither of the other classes was asked; if none was, lastParams
		// is null and this line throws NullPointerException.
		String asked = GameInterface.lastBillingIndex != null ? "mobile " + GameInterface.lastBillingIndex
				: Utils.lastPayCode != null ? "unicom " + Utils.lastPayCode
				: "telecom " + EgamePay.lastParams.get("toolsAlias");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppActivity");
		return asked + ", " + logs.get(logs.size() - 1).msg;
	}

	@Test
	public void paidPurchaseReachesGameAndUploadsPayRecord() throws Exception {
		GameInterface.answerNext(1);
		// The stubs answer unpaid unless told otherwise, so answerNext(1) makes this billing
		// succeed; payIndex 7 is expected to use billing index 004.
		assertEquals("mobile 004, payCallBack payIndex:7 result:1 code:1", pay("46000", 7));

		Await.until(() -> !stats.payRecords.isEmpty());
		JsonObject record = stats.payRecords.get(0);
		assertEquals("460002222222222", record.get("deviceId").getAsString());
		assertEquals("official", record.get("channel").getAsString());
		assertEquals("YOUR_GAME_ID", record.get("gameId").getAsString());
		assertEquals(3, record.get("payType").getAsInt());
		// The expected price is PAY's price for product 4, which is 800, not for product 7, so
		// payIndex reaches a product through its own mapping.
		assertEquals(PAY.getPriceById(4), record.get("price").getAsInt());
	}

	@Test
	public void carrierComesFromSimOperator() throws Exception {
		GameInterface.answerNext(1);
		// 310260 is expected to reach GameInterface too, 46001 to reach Utils and 46003 to reach
		// EgamePay, whose success reports code 0 rather than 1.
		assertEquals("mobile 012, payCallBack payIndex:20 result:1 code:1", pay("310260", 20));
		Utils.answerNext(1);
		assertEquals("unicom 008, payCallBack payIndex:14 result:1 code:1", pay("46001", 14));
		EgamePay.answerNext(EgamePay.PAID);
		assertEquals("telecom TOOL3, payCallBack payIndex:18 result:1 code:0", pay("46003", 18));

		// All three successes upload asynchronously, hence the wait.
		Await.until(() -> stats.payRecords.size() == 3);
	}

	@Test
	public void unpaidAndCancelledPaymentsReportNotPaidAndUploadNothing() throws Exception {
		// Each class is tried unpaid and then cancelled. GameInterface and Utils pass their own
		// code through (2 for failed, 3 for cancelled), while EgamePay gives -1 on failure and 0
		// on cancel; the result is 0 every time.
		assertEquals("mobile 002, payCallBack payIndex:2 result:0 code:2", pay("46000", 2));
		GameInterface.answerNext(3);
		assertEquals("mobile 002, payCallBack payIndex:2 result:0 code:3", pay("46000", 2));
		assertEquals("unicom 003, payCallBack payIndex:5 result:0 code:2", pay("46001", 5));
		Utils.answerNext(3);
		assertEquals("unicom 003, payCallBack payIndex:5 result:0 code:3", pay("46001", 5));
		assertEquals("telecom TOOL9, payCallBack payIndex:15 result:0 code:-1", pay("46003", 15));
		EgamePay.answerNext(EgamePay.CANCELLED);
		assertEquals("telecom TOOL9, payCallBack payIndex:15 result:0 code:0", pay("46003", 15));

		// No record is expected, so the test sleeps long enough for a stray asynchronous upload to
		// land before checking.
		Thread.sleep(300);
		assertTrue(stats.payRecords.isEmpty());
	}
}
