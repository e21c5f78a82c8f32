/*
 * Runs YGNDownloadService end to end under Robolectric against a local HTTP server that serves a
 * 60000-byte APK, honours a Range start and records each Range header. Each test makes a push and
 * starts the service through runService, which returns once the service has stopped. It then
 * checks the notification text, the file bytes, the started activity and the push id kept in the
 * "settings" preferences.
 */
package com.ralleren.notification.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.desktop.response.GamePushResponse;
import com.google.gson.Gson;
import com.ralleren.notification.R;
import com.ralleren.notification.util.AppUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class YGNDownloadServiceTest {
	private static final String GAME = "com.example.dinosaur";
	private final byte[] apk = new byte[60000];
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private Application app;

	@Before
	public void serveApk() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			// Each byte is i * 31 wrapped to a byte, so the pattern repeats only every 256
			// positions. Appending at a wrong offset that is not a multiple of 256 therefore gives
			// a different file.
			apk[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				ranges.add(range);
				// Only N in "bytes=N-..." is used. The reply is the tail from N with status 206,
				// for example 40000 bytes for bytes=20000-60000, while a request with no Range
				// gets all 60000 bytes with status 200.
				from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk, from, apk.length - from);
			}
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private GamePushResponse push(long id, String apkName, long apkSize) {
		// Gson accepts this lenient JSON, with unquoted keys and single quotes, and sets the
		// fields by reflection.
		String json = "{id:" + id + ",name:'恐龙乐园',apkName:'" + apkName + "',packageName:'" + GAME
				+ "',downloadUrl:'http://localhost:" + server.getAddress().getPort()
				+ "/game.apk',apkSize:" + apkSize + "}";
		return new Gson().fromJson(json, GamePushResponse.class);
	}

	/** Starts the service as the push starts it and waits until it has stopped. */
	private void runService(GamePushResponse push) throws Exception {
		Intent intent = new Intent(app, YGNDownloadService.class).putExtra("data_file", push);
		// Await idles the main looper while it waits, so messages the service posts still run.
		// Every test needs the service to stop itself, whether the download succeeds or fails.
		Robolectric.buildService(YGNDownloadService.class, intent).create().startCommand(0, 1);
		Await.until(() -> shadowOf(app).getNextStoppedService() != null);
	}

	private String notificationText(int id, int viewId) {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		return ((TextView) shadowOf(nm).getNotification(id).contentView
				.apply(app, new FrameLayout(app)).findViewById(viewId)).getText().toString();
	}

	private String pushIdOf(String packageName) {
		// Reads the same file PrefsStore writes (mode 0 is MODE_PRIVATE); the push id is stored as
		// a string under the game's package name.
		return app.getSharedPreferences("settings", 0).getString(packageName, null);
	}

	@Test
	public void downloadShowsDoneInstallsApkAndStops() throws Exception {
		runService(push(7, "dino.apk", apk.length));

		// Notification 7 must show the done layout, with the game name followed by the
		// download_done string.
		assertEquals("恐龙乐园" + app.getString(R.string.download_done),
				notificationText(7, R.id.doneText));
		File file = new File(AppUtil.downloadDir + "dino.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("7", pushIdOf(GAME));
	}

	@Test
	public void partialFileIsResumed() throws Exception {
		File file = new File(AppUtil.downloadDir + "resume.apk");
		file.getParentFile().mkdirs();
		// Writes a 20000-byte prefix, as an earlier attempt would leave; the service must ask only
		// for the rest and append it.
		Files.write(file.toPath(), Arrays.copyOf(apk, 20000));

		runService(push(8, "resume.apk", apk.length));

		// The exact header is asserted: it starts at the file's length and ends at apkSize, here
		// 60000.
		assertEquals(Arrays.asList("bytes=20000-60000"), ranges);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void installedGameIsLaunchedAndEmptyStartStops() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		PackageManager pm = app.getPackageManager();
		// The MAIN/LAUNCHER filter lets getLaunchIntentForPackage resolve main; without it
		// AppUtil.launchApp starts nothing.
		shadowOf(pm).installPackage(info);
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);

		runService(push(9, "installed.apk", apk.length));

		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals("9", pushIdOf(GAME));
		// An installed game is launched rather than downloaded, yet its push id is still stored.
		assertFalse(new File(AppUtil.downloadDir + "installed.apk").exists());

		// A start intent without a data_file extra must make the service stop itself at once.
		YGNDownloadService service = Robolectric.buildService(YGNDownloadService.class,
				new Intent(app, YGNDownloadService.class)).create().startCommand(0, 2).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void noStorageShortDownloadOrNoNetworkShowFailedAndInstallNothing() throws Exception {
		String failed = "恐龙乐园" + app.getString(R.string.download_failed);
		// Long.MAX_VALUE exceeds any free space, apk.length + 1 is one byte more than the server
		// sends, and a null active network makes NetworkChecker report offline. Each of these
		// cases must show the failed message.
		runService(push(10, "big.apk", Long.MAX_VALUE));
		assertEquals(failed, notificationText(10, R.id.messageText));
		runService(push(11, "short.apk", apk.length + 1));
		assertEquals(failed, notificationText(11, R.id.messageText));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		runService(push(12, "offline.apk", apk.length));
		assertEquals(failed, notificationText(12, R.id.messageText));

		// None of the three cases may start the installer or store a push id.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(pushIdOf(GAME));
	}
}
