package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Stand-in for the cocos2d-x engine's helper: the app's cache folder and its assets.
 */
public class Cocos2dxHelper {
	private static Activity sActivity;

	static void init(Activity activity) {
		sActivity = activity;
	}

	/** The folder's path, ending in "/". */
	public static String getCacheDir() {
		return sActivity.getCacheDir().getAbsolutePath() + "/";
	}

	public static AssetManager getAssetManager() {
		return sActivity.getAssets();
	}
}
