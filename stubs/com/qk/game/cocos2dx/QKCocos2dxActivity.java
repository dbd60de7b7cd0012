package com.qk.game.cocos2dx;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Stand-in for the channel SDK's engine activity (sign-in and billing are not rebuilt here): it
 * creates the engine's activity, then lets the game initialise the SDK.
 */
public abstract class QKCocos2dxActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSdk(this);
	}

	public abstract void initSdk(Activity activity);
}
