/*
 * Builds AppActivity with the stats server running and checks start-up. The billing classes must
 * receive the activity only after one second of main-looper time, and exactly one active-user
 * record must arrive.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.play.dserv.CheckTool;

import com.desktop.server.StatsServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import testsupport.Await;

/** The app's start: AppActivity built by Robolectric with the stats stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private StatsServer stats;

	@Before
	public void startStats() throws Exception {
		stats = new StatsServer();
	}

	@After
	public void stopStats() {
		stats.stop();
	}

	@Test
	public void startInitialisesPaySdksAfterOneSecondAndReportsActiveUserOnce() throws Exception {
		// The subscriber id set here must come back as the record's deviceId.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSubscriberId("460001111111111");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class)
				.create().start().resume().get();

		// 999 ms is still too early and 1 ms more is enough, which pins the delay before the
		// billing classes are initialised at exactly 1000 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNotSame(activity, GameInterface.initializedWith);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertSame(activity, GameInterface.initializedWith);
		assertSame(activity, EgamePay.initializedWith);
		assertSame(activity, CheckTool.checkedWith);

		// The report runs on its own thread, so the test waits for the first record, then allows
		// 200 ms for a duplicate to arrive before counting.
		Await.until(() -> !stats.activeRecords.isEmpty());
		Thread.sleep(200);
		assertEquals(1, stats.activeRecords.size());
		JsonObject record = stats.activeRecords.get(0);
		assertEquals("460001111111111", record.get("deviceId").getAsString());
		assertEquals("official", record.get("channel").getAsString());
		// The expected channel "official" is the value ChannelUtils.getChannel gives in
		// GameDataUploaderTest.
		assertEquals("org.cocos2dx.cpp", record.get("packageName").getAsString());
		assertEquals("YOUR_GAME_ID", record.get("gameId").getAsString());
	}
}
