/*
 * Collects in one place the int ids the notification code needs, grouped by kind into nested
 * constant classes. Each id is taken from the matching R constant, so a renamed resource breaks
 * compilation here.
 */
package com.ralleren.notification;

/**
 * 通知用到的资源id
 */
public final class ResourceIds {

	public static final class DrawableIds {
		public static final int downloadIcon = R.drawable.download_icon;
		public static final int defaultIcon = R.drawable.default_icon;
		public static final int doneIcon = R.drawable.done_icon;
	}

	public static final class StringIds {
		public static final int startTicker = R.string.start_ticker;
		public static final int downloading = R.string.downloading;
		public static final int downloadDoneTicker = R.string.download_done_ticker;
		public static final int downloadDone = R.string.download_done;
		public static final int downloadFailed = R.string.download_failed;
	}

	public static final class LayoutIds {
		public static final int progress = R.layout.progress;
		public static final int done = R.layout.done;
		public static final int failed = R.layout.failed;
	}

	/**
	 * The service test reads doneText from the finished notification and messageText from the
	 * failed one, so moving those views to other layouts breaks its checks.
	 */
	public static final class ViewIds {
		public static final int progressIcon = R.id.progressIcon;
		public static final int percentText = R.id.percentText;
		public static final int messageText = R.id.messageText;
		public static final int progressBar = R.id.progressBar;
		public static final int doneIcon = R.id.doneIcon;
		public static final int doneText = R.id.doneText;
		public static final int failedIcon = R.id.failedIcon;
	}
}
