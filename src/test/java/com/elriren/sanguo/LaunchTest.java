/*
 * Follows the launcher's path. The splash activity must start SanguoActivity and finish. The game
 * built from that intent must initialise the SDK, report its app version, request phone-state and
 * storage in that order, and make mMainLayout the content's first child.
 */
package com.elriren.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.elriren.sanguo.lib.Device;
import com.elriren.sanguo.sanguocn.SanguoActivity;

import org.cocos2dx.cpp.GameSplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashStartsTheGame() {
        // Sends Robolectric's log output to standard output, so the launch's logging shows in the
        // test run.
        ShadowLog.stream = System.out;
        GameSplashActivity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SanguoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds the game from the exact intent the splash started.
        SanguoActivity game = Robolectric.buildActivity(SanguoActivity.class, next).setup().get();
        assertTrue(ShadowLog.getLogsForTag("Sdk").get(0).msg.startsWith("init "));
        assertEquals("1.0", Device.getAppVersion());
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertEquals(game.mMainLayout, ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
    }
}
