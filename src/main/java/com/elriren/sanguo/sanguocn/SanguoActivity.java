/*
 * Main game activity: it loads the native game library, points static helpers at itself, starts
 * the platform and analytics SDKs, and handles the back key and permission results. onCreate
 * requests permissions and registers the activity with Device, Purchase and SGDownloadTask before
 * calling the parent onCreate, then starts analytics. initSdk picks test or release SDK
 * credentials from a manifest flag. The permission callback either finishes the activity or sends
 * the user to the overlay-permission settings screen.
 */
package com.elriren.sanguo.sanguocn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.qk.game.cocos2dx.QKCocos2dxActivity;
import com.quicksdk.Sdk;
import com.elriren.sanguo.lib.Device;
import com.elriren.sanguo.lib.PermissionReq;
import com.elriren.sanguo.lib.Purchase;
import com.elriren.sanguo.lib.SGDownloadTask;
import com.elriren.sanguo.lib.TDGAHelper;

public class SanguoActivity extends QKCocos2dxActivity {

    static {
        // Loaded once when the class is initialised, before any native method can be called.
        System.loadLibrary("game");
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The request is made before super.onCreate; the answer arrives later in
        // onRequestPermissionsResult.
        requestPerms();
        Device.setActivity(this);
        Purchase.init(this);
        SGDownloadTask.setActivity(this);
        super.onCreate(savedInstanceState);
        TDGAHelper.initHelp(this); // TalkingData 游戏统计。

    }
    @Override
    public void initSdk(Activity activity) {
        boolean isTestGame = false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            String isTestStr = info.metaData.getString("quick_x3_isTest");
            Log.d("sanguo","isTestStr" + isTestStr);
            if (isTestStr != null)
            {
                // Only the exact string "true1" selects test credentials; a missing key, missing
                // metadata or any other value keeps the release ones.
                if (isTestStr.equals("true1"))
                    isTestGame = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isTestGame)
        {
            Log.d("sanguo","it is test ");
            Sdk.getInstance().init(activity, "YOUR_TEST_PRODUCT_CODE", "YOUR_TEST_PRODUCT_KEY");// 测试用
        }
        else
        {
            Log.d("sanguo","it is not test ");
            Sdk.getInstance().init(activity, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the SDK shows its own exit dialog, exit goes straight to it; otherwise the
            // local confirmation dialog is shown. Either way the back key is consumed.
            if (Sdk.getInstance().isSDKShowExitDialog()) {
                Sdk.getInstance().exit(this); // 退出游戏
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void requestPerms()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A true return from PermissionReq ends the activity here, skipping the overlay check.
        if (PermissionReq.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            finish();
            return;
        }
        if (!PermissionReq.checkFloatPermission(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Opens the system overlay-permission screen for this package with request code 100.
            startActivityForResult(intent, 100);
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this).setTitle("Tips").setMessage("Are You Sure Exit?")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Sdk.getInstance().exit(SanguoActivity.this); // 退出游戏
            }
        }).show();
    }
}
