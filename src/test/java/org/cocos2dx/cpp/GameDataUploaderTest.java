/*
 * Calls GameDataUploader directly against the stats server, checking what each report carries and
 * when an upload returns true or false.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.desktop.server.StatsServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDataUploaderTest {
	private StatsServer stats;
	private Application app;

	@Before
	public void startStats() throws Exception {
		stats = new StatsServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStats() {
		stats.stop();
	}

	private void setSubscriberId(String id) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(id);
	}

	@Test
	public void payUploadLeavesPayRecord() {
		setSubscriberId("460003333333333");
		// Must return true and leave the record read next. No wait follows, so the upload has to
		// finish within the call.
		assertTrue(GameDataUploader.uploadGamePayData(app, "official", "g7", 1500));

		JsonObject record = stats.payRecords.get(0);
		assertEquals("460003333333333", record.get("deviceId").getAsString());
		assertEquals("official", record.get("channel").getAsString());
		assertEquals("org.cocos2dx.cpp", record.get("packageName").getAsString());
		assertEquals("g7", record.get("gameId").getAsString());
		// payType is not passed in; the uploader is expected to fill in 3.
		assertEquals(3, record.get("payType").getAsInt());
		assertEquals(1500, record.get("price").getAsInt());
	}

	@Test
	public void channelIsReadFromManifest() {
		assertEquals("official", ChannelUtils.getChannel(app));
	}

	@Test
	public void uploadsNeedDeviceIdAndReachableServer() {
		// With no subscriber id set and ANDROID_ID not yet set, both uploads must return false.
		assertFalse(GameDataUploader.uploadGamePayData(app, "official", "g7", 1500));
		assertFalse(GameDataUploader.uploadActiveData(app, "official", "g7"));

		// Once set, ANDROID_ID must serve as the device id when there is no subscriber id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertTrue(GameDataUploader.uploadActiveData(app, "official", "g7"));
		assertEquals("a1b2c3", stats.activeRecords.get(0).get("deviceId").getAsString());

		// With the server stopped the connection fails, and both uploads must again return false
		// rather than throw.
		stats.stop();
		assertFalse(GameDataUploader.uploadGamePayData(app, "official", "g7", 1500));
		assertFalse(GameDataUploader.uploadActiveData(app, "official", "g7"));
	}
}
