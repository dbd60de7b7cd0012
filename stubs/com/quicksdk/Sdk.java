package com.quicksdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the channel SDK (sign-in and billing are not rebuilt here): it logs the product it
 * was initialised with, has no exit dialog of its own, and exits by finishing the activity.
 */
public class Sdk {
	private static final Sdk instance = new Sdk();

	public static Sdk getInstance() {
		return instance;
	}

	public void init(Activity activity, String productCode, String productKey) {
		Log.i("Sdk", "init " + productCode + " " + productKey);
	}

	public boolean isSDKShowExitDialog() {
		return false;
	}

	public void exit(Activity activity) {
		activity.finish();
	}
}
