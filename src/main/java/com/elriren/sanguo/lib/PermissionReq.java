/*
 * Static helpers for runtime permissions: checking overlay (draw over other apps) access across
 * API levels, and handling a permission result. The result handler either reports that a rationale
 * can be shown or opens a dialog, and the dialog's positive button opens the app's system settings
 * page.
 */
package com.elriren.sanguo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionReq {

    /**
     * 判断Android当前设备是不是有悬浮窗权限
     *
     * @param mContext 上下文
     * @return true:有 false:无
     */
    public static boolean checkFloatPermission(Context mContext) {
        // Before KitKat there is no app-op check, so overlay access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // KitKat to Lollipop reach the app-op API by reflection, reading APP_OPS_SERVICE
                // and MODE_ALLOWED at runtime and calling checkOp with the op number below.
                Class cls = Class.forName("android.content.Context");
                Field serviceNameField = cls.getDeclaredField("APP_OPS_SERVICE");
                serviceNameField.setAccessible(true);
                Object serviceName = serviceNameField.get(cls);
                if (!(serviceName instanceof String)) {
                    return false;
                }
                Object appOps = cls.getMethod("getSystemService", String.class).invoke(mContext, serviceName);
                cls = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = cls.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                Method checkOp = cls.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                int modeAllowed = modeAllowedField.getInt(cls);
                // 24: AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                int opSystemAlertWindow = 24;
                // Binder.getCallingUid returns this process's uid when no binder call is in
                // progress.
                int uid = Binder.getCallingUid();
                // Any mode other than MODE_ALLOWED falls through to the final return false.
                if ((Integer) checkOp.invoke(appOps, opSystemAlertWindow, uid, mContext.getPackageName()) == modeAllowed) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Oreo and later count MODE_IGNORED as granted along with MODE_ALLOWED; checkOpNoThrow
            // returns a mode instead of throwing.
            AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return false;
            }
            int mode = appOps.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), mContext.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED);
        } else {
            // Marshmallow to Nougat use the public overlay permission check.
            return Settings.canDrawOverlays(mContext);
        }
        return false;
    }

    /**
     * 权限请求结果
     *
     * @return true: 有权限被拒绝且可再次请求； false：其他情况
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Below KitKat, or with an empty result array, the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (int i = 0, len = grantResults.length; i < len; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // 判断是否勾选禁止后不再询问
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                    if (showRequestPermission) {
                        return true;// 可以显示权限告知提示框
                    } else {
                        // The loop goes on after this, so each such denial before a re-askable one
                        // opens its own dialog; a re-askable denial returns true at once.
                        showDialogTipUserGoToAppSettting(activity);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 显示提示
     *
     * @param outActivity 当前操作的activity
     */
    private static void showDialogTipUserGoToAppSettting(final Activity outActivity) {
        // The dialog cannot be dismissed by tapping outside, so the user must pick a button; the
        // negative button only closes it.
        new AlertDialog.Builder(outActivity)
                .setTitle("相关权限不可用")
                .setMessage("请在-应用设置-权限-中设置")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting(outActivity);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到当前应用的设置页面
     * @param activity 当前操作的activity
     */
    private static void goToAppSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's details page; the activity's onActivityResult gets
        // request code 123.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        // 设置跳转进来的起始activity与回调码
        activity.startActivityForResult(intent.setData(uri), 123);
    }
}
