/*
 * Entry activity. On create it hands itself to PayManager, then reports one active user from a new
 * thread, because network I/O on the main thread throws NetworkOnMainThreadException.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayManager.getInstance().init(this);

		// 在子线程上报一次用户活跃
		new Thread(new Runnable() {
			public void run() {
				GameDataUploader.uploadActiveData(AppActivity.this,
						ChannelUtils.getChannel(AppActivity.this), "YOUR_GAME_ID");
			}
		}).start();
	}

	/**
	 * 支付结果回调，交给游戏的native层（引擎部分，不在本工程中），这里只记日志
	 * 
	 * @param result 1 成功，0 失败或取消
	 **/
	public static void payCallBack(int payIndex, int result, int code) {
		// PayManagerTest reads the last log line under this tag to learn each pay result, so it
		// relies on both the tag and the message format.
		Log.d("AppActivity", "payCallBack payIndex:" + payIndex + " result:"
				+ result + " code:" + code);
	}
}
