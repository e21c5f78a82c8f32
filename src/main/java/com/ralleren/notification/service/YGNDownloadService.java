/*
 * Downloads an app package described by the GamePushResponse in the start intent, shows its
 * progress in a notification, then hands the saved file to an installer and stops the service.
 * onStartCommand either launches a package that is already installed or starts a DownloadTask. The
 * task streams the file on a background thread while holding downloadLock, resuming from any
 * partial file with an HTTP Range request, and returns a result code. onPostExecute swaps the
 * notification layout according to that code and posts to handler, whose case 0 records the
 * package and installs on a worker thread under serviceLock. Every path ends with message 1001,
 * which stops the service.
 */
package com.ralleren.notification.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.desktop.response.GamePushResponse;
import com.ralleren.notification.ResourceIds;
import com.ralleren.notification.util.AppUtil;
import com.ralleren.notification.util.NetworkChecker;
import com.ralleren.notification.util.PrefsStore;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class YGNDownloadService extends Service {
	private NotificationManager notificationManager;
	Context context;
	/**
	 * Held for the whole of downloadApk, so downloads started by separate tasks never overlap.
	 */
	private final Object downloadLock = new DownloadLock();
	/**
	 * Held around installApk in the handler's worker thread, so installs run one at a time.
	 */
	final Object serviceLock = new ServiceLock();
	private PrefsStore helper = null;
	/**
	 * Overwritten by every start command; each DownloadTask copies it when constructed, so a later
	 * start does not change the icon of a task that is already running.
	 */
	private String iconPath = null;
	public static Map<String, String> downloadCache = new HashMap<String, String>();

	@Override
	public void onCreate() {
		this.context = this.getApplication().getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		helper = PrefsStore.getInstance(context);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The starter must supply the "data_file" and "icon_path" extras; the system can redeliver
		// a null intent when it restarts the service, and that case just stops it.
		GamePushResponse file = intent != null ? (GamePushResponse) intent
				.getSerializableExtra("data_file") : null;
		iconPath = intent != null ? (String) intent.getSerializableExtra("icon_path") : null;
		if (intent == null || file == null) {
			stopSelf();
		} else {
			if (file == null) {
				stopSelf();
			} else {
				// An installed package is not downloaded again: it is launched, its id is stored
				// under the package name, and 1001 stops the service at once.
				if (AppUtil.isPackageInstalled(context, file.getPackageName())) {
					AppUtil.launchApp(context, file.getPackageName());
					AppUtil.putSetting(context, file.getPackageName(), "" + file.getId());
					handler.sendEmptyMessage(1001);
				} else {
					file.getPackageName();
					// The response id becomes the notification id, so two starts with the same id
					// update one notification.
					DownloadTask task = new DownloadTask(file);
					task.execute();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created on the main thread during construction, so messages from onPostExecute and from the
	 * install thread are handled there in order.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 下载完成
				final String path = msg.getData().getString("path");
				String pkg = msg.getData().getString("package");
				int id = msg.getData().getInt("id");
				// With no path, the install is skipped and the service only stops.
				if (path != null) {
					AppUtil.putSetting(context, pkg, id + "");
					// The install runs off the main thread, and 1001 is sent only after installApk
					// returns, so the service is not stopped mid-install.
					new Thread() {

						@Override
						public void run() {

							synchronized (serviceLock) {

								AppUtil.installApk(context, path);
								handler.sendEmptyMessage(1001);
							}
						}
					}.start();
				} else {
					handler.sendEmptyMessage(1001);
				}
				break;
			case 1001: // 停止服务
				AppUtil.stopService(YGNDownloadService.this,
						YGNDownloadService.class);
				break;
			}

		}

	};

	/**
	 * Result codes from downloadApk: 0 finished, 1 not enough free space, 2 any failure; other
	 * values only stop the service.
	 */
	public final class DownloadTask extends
			AsyncTask<Integer, Integer, Integer> {
		private Notification notification;
		private GamePushResponse response;
		/**
		 * Cast with intValue for every notify call, so only the low 32 bits of the id identify the
		 * notification.
		 */
		private Long notificationId = null;
		private String apkPath = null;
		private String packageName = null;
		/**
		 * The last percentage pushed to the notification, used to throttle updates.
		 */
		private int lastProgress = 0;
		private long downloadId = 0;
		private final String iconPath = YGNDownloadService.this.iconPath;

		public DownloadTask(GamePushResponse response) {
			this.response = response;
			notificationId = response.getId();
		}

		@Override
		protected void onPreExecute() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			Bitmap bmImg = null;
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification = new Notification(ResourceIds.DrawableIds.downloadIcon,
					getResources().getString(ResourceIds.StringIds.startTicker),
					System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(
					YGNDownloadService.this.context, 0,
					launchIntent, 0 /* no flags */);
			// The ongoing flag keeps the user from dismissing the notification while the download
			// runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews views = new RemoteViews(context.getPackageName(),
					ResourceIds.LayoutIds.progress);

			// decodeFile returns null for a missing or undecodable file, and in that case the
			// default drawable is shown; the same fallback is repeated for every layout below.
			if (iconPath != null) {
				bmImg = BitmapFactory.decodeFile(iconPath, options);
			}
			if (bmImg != null) {
				views.setImageViewBitmap(ResourceIds.ViewIds.progressIcon, bmImg);
			} else {
				views.setImageViewResource(ResourceIds.ViewIds.progressIcon,
						ResourceIds.DrawableIds.defaultIcon);
			}
			views.setTextViewText(ResourceIds.ViewIds.percentText, "0%");
			views.setTextViewText(ResourceIds.ViewIds.messageText,
					response.getApkName() + " "
							+ getResources()
									.getString(ResourceIds.StringIds.downloading));
			// The maximum of 100 matches the percentage computed in downloadApk.
			views.setProgressBar(ResourceIds.ViewIds.progressBar, 100, 0, false);

			notification.contentView = views;
			notification.contentIntent = pendingIntent;
			notificationManager.notify(notificationId.intValue(), notification);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			return downloadApk();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// The text is set on every call, but it only becomes visible when the notification is
			// posted again below.
			notification.contentView.setTextViewText(ResourceIds.ViewIds.percentText,
					progress[0] + "%"); // 显示进度百分比
			// Posts only when progress has grown by more than 5 points, e.g. with lastProgress 10
			// the values 11 to 15 are skipped and 16 is posted.
			if ((progress[0] - lastProgress) > 5) {
				if (progress[0] < 100) {

					notification.contentView.setProgressBar(
							ResourceIds.ViewIds.progressBar, 100, progress[0], false);
				} else if (progress[0] >= 100) {

					notification.contentView.setProgressBar(
							ResourceIds.ViewIds.progressBar, 100, 100, false);
				}

				notificationManager.notify(notificationId.intValue(),
						notification);
				lastProgress = progress[0];
			}

			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Integer result) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			Bitmap bmImg = null;
			switch (result) {
			case 0: // 下载完成
				// Auto-cancel lets a tap clear the finished notification; the done layout replaces
				// the progress layout.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView.removeAllViews(ResourceIds.ViewIds.progressBar);
				notification.icon = ResourceIds.DrawableIds.doneIcon;
				notification.tickerText = response.getApkName() + " "
						+ getResources().getString(ResourceIds.StringIds.downloadDoneTicker);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				RemoteViews doneViews = new RemoteViews(
						context.getPackageName(), ResourceIds.LayoutIds.done);
				if (iconPath != null) {
					bmImg = BitmapFactory.decodeFile(iconPath, options);
				}
				if (bmImg != null) {
					doneViews.setImageViewBitmap(ResourceIds.ViewIds.doneIcon, bmImg);
				} else {
					doneViews.setImageViewResource(ResourceIds.ViewIds.doneIcon,
							ResourceIds.DrawableIds.defaultIcon);
				}
				doneViews.setTextViewText(ResourceIds.ViewIds.doneText, response.getName()
						+ getResources()
								.getString(ResourceIds.StringIds.downloadDone));
				notification.contentView = doneViews;
				notificationManager.notify(notificationId.intValue(),
						notification);
				// Passes apkPath, packageName and downloadId (narrowed to int) to handler case 0,
				// which installs the file.
				Message message = handler.obtainMessage(0);
				Bundle data = new Bundle();
				data.putString("path", apkPath);
				data.putString("package", packageName);
				data.putInt("id", (int) downloadId);
				message.setData(data);
				handler.sendMessage(message);

				break;
			case 1: // 存储空间不足
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.contentView.removeAllViews(ResourceIds.ViewIds.progressBar);
				// Clearing the ongoing flag lets the user swipe the failure notice away.
				notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				RemoteViews noSpaceViews = new RemoteViews(
						context.getPackageName(), ResourceIds.LayoutIds.failed);
				if (iconPath != null) {
					bmImg = BitmapFactory.decodeFile(iconPath, options);
				}
				if (bmImg != null) {
					noSpaceViews.setImageViewBitmap(ResourceIds.ViewIds.failedIcon, bmImg);
				} else {
					noSpaceViews.setImageViewResource(ResourceIds.ViewIds.failedIcon,
							ResourceIds.DrawableIds.defaultIcon);
				}
				noSpaceViews.setTextViewText(ResourceIds.ViewIds.messageText, response.getName()
						+ getResources()
								.getString(ResourceIds.StringIds.downloadFailed));
				notification.contentView = noSpaceViews;
				notificationManager.notify(notificationId.intValue(),
						notification);
				handler.sendEmptyMessage(1001);
				break;
			case 2: // 下载失败
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView.removeAllViews(ResourceIds.ViewIds.progressBar);

				RemoteViews failedViews = new RemoteViews(
						context.getPackageName(), ResourceIds.LayoutIds.failed);
				if (iconPath != null) {
					bmImg = BitmapFactory.decodeFile(iconPath, options);
				}
				if (bmImg != null) {
					failedViews.setImageViewBitmap(ResourceIds.ViewIds.failedIcon, bmImg);
				} else {
					failedViews.setImageViewResource(ResourceIds.ViewIds.failedIcon,
							ResourceIds.DrawableIds.defaultIcon);
				}
				failedViews.setTextViewText(ResourceIds.ViewIds.messageText, response.getName()
						+ getResources()
								.getString(ResourceIds.StringIds.downloadFailed));
				notification.contentView = failedViews;
				notificationManager.notify(notificationId.intValue(),
						notification);
				handler.sendEmptyMessage(1001);

				break;

			default:
				handler.sendEmptyMessage(1001);
				break;
			}
			super.onPostExecute(result);
		}

		/**
		 * Runs on the background thread and returns 0, 1 or 2; its fields apkPath, packageName and
		 * downloadId are read later by onPostExecute.
		 */
		private Integer downloadApk() {

			synchronized (downloadLock) {
				HttpURLConnection connection = null;
				try {
					downloadId = response.getId();

					String downloadAddress = response.getDownloadUrl();
					String apkName = response.getApkName();

					long apkSize = response.getApkSize();
					packageName = response.getPackageName();
					String savePath = AppUtil.downloadDir;

					// A missing network fails with 2 before any file is touched.
					if (!NetworkChecker
							.isNetworkAvailable(YGNDownloadService.this.context)) {
						return 2;
					}

					// The full apkSize is compared against free space, even when part of the file
					// already exists.
					long availableSpace = AppUtil.getFreeSpace(savePath);
					if (availableSpace < apkSize) {
						// 发送内存不足通知
						return 1;
					}

					// 目录文件不存在，新建目录文件
					File savefilePath = new File(savePath);
					if (!savefilePath.exists()) {
						savefilePath.mkdir();
					}
					// 新建文件
					apkPath = savePath + apkName;
					File file = new File(apkPath);
					// Rejects names such as "../x" whose canonical path leaves the download
					// directory; the trailing separator stops a sibling such as /d/apks/x from
					// matching the base /d/apk.
					String basePath = savefilePath.getCanonicalPath();
					if (!basePath.endsWith(File.separator)) {
						basePath = basePath + File.separator;
					}
					if (!file.getCanonicalPath().startsWith(basePath)) {
						return 2;
					}
					URL url = new URL(downloadAddress);
					connection = (HttpURLConnection) url
							.openConnection();
					// Connect timeout is 10 s and read timeout 20 s; a timeout throws and ends as
					// 2.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);

					long downloadedSize = 0;
					// The length of an existing file becomes the resume offset; a file already at
					// or past apkSize is deleted and the download restarts from 0.
					if (file.exists()) {
						downloadedSize = file.length();
						if (downloadedSize >= apkSize) {
							file.delete();
							downloadedSize = 0;
						}
						connection.setRequestProperty("Range", "bytes="
								+ file.length() + "-" + apkSize);
					}

					InputStream is = connection.getInputStream();
					int responseCode = connection.getResponseCode();
					// Writing proceeds when a resume is answered with 206, or when starting from
					// zero; a resume answered with any other code returns 2 rather than appending
					// a whole body at the offset.
					if (responseCode == HttpURLConnection.HTTP_PARTIAL
							|| downloadedSize <= 0) { // 206为部分下载响应码
						// 断点续传
						RandomAccessFile raf = new RandomAccessFile(apkPath,
								"rwd");
						try {
							file.setReadable(true, false);
							raf.seek(downloadedSize);
							byte[] b = new byte[1024 * 10];
							int j = 0;
							while ((j = is.read(b)) != -1) {
								raf.write(b, 0, j);
								downloadedSize += j;
								// The multiplication is done in long before the cast, e.g.
								// 5,000,000 of 20,000,000 bytes gives 25; an apkSize of 0 throws
								// ArithmeticException, which is caught as 2.
								int progress = (int) (downloadedSize * 100 / apkSize);
								publishProgress(progress);
							}
						} finally {
							raf.close();
							is.close();
						}
					} else {
						return 2;
					}
					// The byte count must equal apkSize exactly; otherwise the result is 2 and the
					// partial file is left for the next resume.
					if (downloadedSize != apkSize) {
						return 2;
					}
					// 下载完毕
					downloadLock.notifyAll();
					return 0;
				} catch (Exception e) {
					e.printStackTrace();
					return 2;
				} finally {
					// Runs on every return path, including the early returns inside the try block.
					if (connection != null)
						connection.disconnect();
				}
			}

		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * An empty private type whose instance serves only as a monitor object.
	 */
	private final class DownloadLock {
		private DownloadLock() {
		}
	}

	private final class ServiceLock {
		private ServiceLock() {
		}
	}

}
