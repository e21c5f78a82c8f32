/*
 * Plain stand-in for the cocos2d-x engine's activity. The engine (its GL view,
 * GL thread and native game) is not part of this project: runOnGLThread runs
 * the runnable at once, in place of the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * No onCreate setup, unlike the cocos2d-x activity, which creates its GL view there.
 */
public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
