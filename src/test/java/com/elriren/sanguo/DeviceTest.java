/*
 * Checks the static Device helpers under Robolectric against a SanguoActivity built fresh before
 * each test. It covers device and app info, the keep-screen-on flag, mail and browser intents, an
 * in-app WebView overlay and the cache folder. Device is called with no activity argument, so each
 * test depends on setUp having created the activity first. Intents the helpers start are read back
 * from the activity's shadow. Posted UI work is run by idling the main looper before window or
 * view state is checked.
 */
package com.elriren.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elriren.sanguo.lib.Device;
import com.elriren.sanguo.sanguocn.SanguoActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private SanguoActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SanguoActivity.class).setup().get();
        // Without this, getNextStartedActivity in a test would return the start-up permission
        // request instead of the intent the helper under test started.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    @Test
    public void deviceInfoComesFromAndroidAndIsKept() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        assertEquals("860000000000001", Device.getDeviceId());
        // The shadow's id changes after the first read, yet the result stays at the first value,
        // so getDeviceId keeps what it first read.
        shadowOf(phone).setDeviceId("860000000000002");
        assertEquals("860000000000001", Device.getDeviceId());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertEquals(wifi.getConnectionInfo().getMacAddress(), Device.getMacAddress());
        assertEquals(Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID), Device.getVendorId());
        assertEquals("1.0", Device.getAppVersion());
        assertEquals("1", Device.getBuildNo());
        assertEquals(Build.MODEL, Device.getDeviceModel());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), Device.getOsVersion());
    }

    @Test
    public void idleTogglesKeepScreenOn() {
        Device.disableIdle();
        // disableIdle and enableIdle do their window change through posted work, so the flag is
        // only checked after the looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Device.enableIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void contactUsOpensAMailChooser() {
        // The category and the server number go into the subject: "充值" with 3 must give the
        // category followed by "(A3服)".
        Device.contactUs("充值", 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as EXTRA_INTENT, so subject and recipients are read
        // from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("问题反馈:充值(A3服)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"100000001@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void outsidePagesOpenInTheBrowser() {
        Device.openUrl("https://www.example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/news", view.getDataString());
        // openBBS must also open the browser; only its action is checked, not its address.
        Device.openBBS();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void internalPageOverlaysTheGameUntilBack() throws Exception {
        Device.openUrlInternal("https://www.example.com/notice");
        // openUrlInternal must add a WebView with id 11111 directly under mMainLayout, load the
        // page in it and switch the activity to portrait.
        WebView web = activity.findViewById(11111);
        assertSame(activity.mMainLayout, web.getParent());
        assertEquals("https://www.example.com/notice", shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A download started from the page must be handed to the browser as an ACTION_VIEW intent
        // for the download URL; the other listener arguments are left empty here.
        shadowOf(web).getDownloadListener().onDownloadStart("https://www.example.com/a.apk", "", "", "", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.example.com/a.apk", download.getDataString());

        // Robolectric's WebView passes no key events to its listener: reach it through View's listener info.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(web);
        // Both field names belong to the Android framework classes Robolectric loads, so a
        // framework change there would break this lookup.
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        View.OnKeyListener back = (View.OnKeyListener) onKey.get(listeners);
        // A key-up Back is not consumed and must leave the overlay in place.
        assertFalse(back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertSame(activity.mMainLayout, web.getParent());
        // Key-down Back is consumed, removes the WebView so id 11111 no longer resolves, and
        // restores sensor landscape.
        assertTrue(back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(activity.findViewById(11111));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void fileExistTellsWhetherTheFileIsThere() throws Exception {
        File file = cached("there.txt", "x");
        assertTrue(Device.fileExist(file.getPath()));
        // A name never written under the cache folder must report false.
        assertFalse(Device.fileExist(Cocos2dxHelper.getCacheDir() + "missing.txt"));
    }

    /**
     * Writes content to a file under the cache folder, creating parent folders for names such as
     * "sub/own.png", and returns it; an existing file is overwritten.
     */
    private static File cached(String name, String content) throws Exception {
        File file = new File(Cocos2dxHelper.getCacheDir() + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void olderCachedResourcesAreCleared() throws Exception {
        // A "resource" marker of 99 is older than the 100 the next test treats as the same
        // version, so clearing must remove the marker while sub/own.png survives.
        File version = cached("resource", "99");
        File own = cached("sub/own.png", "x");
        Device.clearCacheDirForOlderResource();
        assertFalse(version.exists());
        assertTrue(own.exists());
    }

    @Test
    public void sameVersionOrNoCachedVersionKeepsTheCache() throws Exception {
        // With no "resource" marker there is no version to compare, so nothing is removed.
        File own = cached("own.png", "x");
        Device.clearCacheDirForOlderResource();
        assertTrue(own.exists());

        // A marker of 100 counts as the current version, so neither it nor own.png is removed.
        File version = cached("resource", "100");
        Device.clearCacheDirForOlderResource();
        assertTrue(version.exists());
        assertTrue(own.exists());
    }
}
