/*
 * Tests how SanguoActivity starts and how it reacts to user input. Covered are the product keys
 * and channel it initialises the SDK and analytics with, read back from their log lines, and the
 * Back-key exit dialog. It also covers the runtime-permission result and the overlay permission.
 * Manifest meta-data is changed through Robolectric's package shadow before an activity is
 * started, so that start reads the change. Dialog buttons are clicked and the main looper idled
 * before the outcome is checked.
 */
package com.elriren.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import com.elriren.sanguo.sanguocn.SanguoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The permissions the activity requests, in the order the result arrays passed to
     * onRequestPermissionsResult follow.
     */
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Returns the package's live meta-data Bundle, so putString or remove on it changes what the
     * next started activity reads.
     */
    private static Bundle metaData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    private static SanguoActivity start() {
        SanguoActivity activity = Robolectric.buildActivity(SanguoActivity.class).setup().get();
        // Leaves only intents started after start-up for the tests to read.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        return activity;
    }

    private static String logged(String tag) {
        // Takes the first entry for the tag; the tests reset ShadowLog before each later start, so
        // that entry comes from the latest activity.
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    private static void setOverlayMode(SanguoActivity activity, int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The overlay permission check reads this app op, so setting its mode grants or refuses
        // the overlay for this app.
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), mode);
    }

    private static AlertDialog clickOnLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idling after the click runs the button's effects before the caller inspects the dialog
        // or the activity.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void sdkInitUsesTheTestProductOnlyForTrue1() throws Exception {
        start();
        // Without quick_x3_isTest the normal product is used; only the exact value "true1" selects
        // the test product, and "true" does not.
        assertEquals("init YOUR_PRODUCT_CODE YOUR_PRODUCT_KEY", logged("Sdk"));

        ShadowLog.reset();
        metaData().putString("quick_x3_isTest", "true1");
        start();
        assertEquals("init YOUR_TEST_PRODUCT_CODE YOUR_TEST_PRODUCT_KEY", logged("Sdk"));

        ShadowLog.reset();
        metaData().putString("quick_x3_isTest", "true");
        start();
        assertEquals("init YOUR_PRODUCT_CODE YOUR_PRODUCT_KEY", logged("Sdk"));
    }

    @Test
    public void analyticsUseTheManifestChannelElseTheDefault() throws Exception {
        start();
        // The channel is read from the channelId meta-data; once that key is removed, the default
        // channel number is used.
        assertEquals("init YOUR_TALKINGDATA_APP_ID 503000001", logged("TalkingDataGA"));

        ShadowLog.reset();
        metaData().remove("channelId");
        start();
        assertEquals("init YOUR_TALKINGDATA_APP_ID 503000000", logged("TalkingDataGA"));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        SanguoActivity activity = start();
        // Back is consumed and shows a confirm dialog; the negative button keeps the activity
        // running and the positive one finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = clickOnLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Are You Sure Exit?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionWithRationaleFinishes() {
        SanguoActivity activity = start();
        setOverlayMode(activity, AppOpsManager.MODE_ALLOWED);
        // Storage is denied while a rationale may be shown, so the activity must finish and open
        // no settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
        activity.onRequestPermissionsResult(1, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, DENIED});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionThatCannotBeAskedAgainLeadsToTheAppSettings() {
        SanguoActivity activity = start();
        setOverlayMode(activity, AppOpsManager.MODE_ALLOWED);
        // Phone-state is denied with no rationale set, the shadow's default, so a dialog appears
        // and its positive button opens this app's details page in Settings for a result.
        activity.onRequestPermissionsResult(1, PERMS, new int[] {DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        AlertDialog dialog = clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("相关权限不可用", shadowOf(dialog).getTitle().toString());
        assertEquals("立即开启", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:com.elriren.sanguocn", started.intent.getData().toString());
    }

    @Test
    public void overlaySettingsOpenOnlyWithoutTheOverlayPermission() {
        SanguoActivity activity = start();
        setOverlayMode(activity, AppOpsManager.MODE_ALLOWED);
        // With both permissions granted and overlays allowed, nothing is started; once the overlay
        // op is errored, the same result must open the overlay permission settings with request
        // code 100.
        activity.onRequestPermissionsResult(1, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        setOverlayMode(activity, AppOpsManager.MODE_ERRORED);
        activity.onRequestPermissionsResult(1, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals(100, started.requestCode);
    }
}
