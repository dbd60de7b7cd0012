/*
 * Starts the analytics SDK after calling the native prepared() hook, using the "channelId" entry
 * from the manifest metadata and falling back to 503000000 when it is missing or unreadable.
 */
package com.elriren.sanguo.lib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tendcloud.tenddata.TalkingDataGA;

public class TDGAHelper {
	public static native void prepared();
	public static void initHelp(Activity ctx){
		int channelId = 503000000;
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA);
			channelId = appInfo.metaData.getInt("channelId", channelId);
		} catch (Exception e) {
		}

		prepared();
		TalkingDataGA.init(ctx, "YOUR_TALKINGDATA_APP_ID", channelId + "");

	}
}
