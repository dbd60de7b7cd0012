package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): a plain layout
 * as the content, where the engine would put its GL view.
 */
public class Cocos2dxActivity extends Activity {
	public RelativeLayout mMainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		mMainLayout = new RelativeLayout(this);
		setContentView(mMainLayout);
	}

	/** No GL thread here: the work runs on the UI thread. */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
