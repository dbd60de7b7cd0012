package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the channel SDK's splash screen: it shows the background colour, then stops.
 */
public abstract class QuickSdkSplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setBackgroundColor(getBackgroundColor());
		setContentView(view);
		view.post(new Runnable() {
			@Override
			public void run() {
				onSplashStop();
			}
		});
	}

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();
}
