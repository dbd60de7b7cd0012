/*
 * Splash screen that launches the main game activity when the SDK splash stops, then finishes
 * itself so back does not return to it.
 */
package org.cocos2dx.cpp;

import android.content.Intent;

import com.quicksdk.QuickSdkSplashActivity;
import com.elriren.sanguo.sanguocn.SanguoActivity;

public class GameSplashActivity extends QuickSdkSplashActivity {

	@Override
	public int getBackgroundColor() {
		return 0;
	}

	@Override
	public void onSplashStop() {
        Intent intent = new Intent(this, SanguoActivity.class);
        startActivity(intent);
        finish();
	}

}
