/*
 * Static bridge between the game engine and the Android activity. setActivity stores the activity,
 * fills the cached device identifiers and app version, and creates a Handler; the other methods
 * read that shared static state. Identifier getters query a system service once and return the
 * stored string after that. Screen-idle toggles go through the Handler so window flags change on
 * its thread. It also opens mail, browser and in-app WebView screens, and deletes cached resource
 * files when the bundled resource version is newer than the cached one.
 */
package com.elriren.sanguo.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Device {
	
	/**
	 * Set only by setActivity; methods that use it or mHandler throw NullPointerException if
	 * called before setActivity has run.
	 */
	private static Cocos2dxActivity activity;
	/**
	 * Cached strings; null means not yet fetched, so the first successful lookup is stored and
	 * returned from then on.
	 */
	private static String imei;
	private static String android_id;
	private static String mac;
	private static String version;
	private static String versionCode;
	
	private static final int HANDLER_DISABLE_IDLE = 1;
	private static final int HANDLER_ENABLE_IDLE = 2;
	/**
	 * Created in setActivity; Handler() binds to the Looper of the calling thread, so setActivity
	 * must run on a thread with a Looper, and window flag changes happen on that thread.
	 */
	private static Handler mHandler;
	
	public static void setActivity(Cocos2dxActivity a){
		activity = a;
		
		// Fills the caches now so later calls return stored values without querying system
		// services again.
		getDeviceId();
		getMacAddress();
		getVendorId();
		
		getAppVersion();
		getBuildNo();
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HANDLER_DISABLE_IDLE:
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case HANDLER_ENABLE_IDLE:
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				}
			}
		};
	}
	
	public static void contactUs(String reason, int aServerId){
		// The subject joins the reason and the server id, with the id prefixed by A, so reason X
		// and server 3 give a subject ending in X(A3…).
		String default_mail_subject = "问题反馈:" + reason + "(A" + aServerId +"服)";
		String[] default_mail_address = new String[]{"100000001@mail.example"};
		String default_mail_text = "（联系客服QQ：100000001，可获得更即时的帮助）";
		
	   Intent intent=new Intent(android.content.Intent.ACTION_SEND); 
	   // The message/rfc822 type limits the chooser to apps that handle email.
	   intent.setType("message/rfc822") ; 
	   intent.putExtra(android.content.Intent.EXTRA_EMAIL, default_mail_address); 
	   intent.putExtra(android.content.Intent.EXTRA_SUBJECT, default_mail_subject); 
	   intent.putExtra(android.content.Intent.EXTRA_TEXT, default_mail_text); 
	   activity.startActivity(Intent.createChooser(intent, "发送邮件")); 
	}
	
	public static String getDeviceId(){
		if(imei != null){
			return imei;
		}
		
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);  
		if(tm != null){
			// getDeviceId may return null here, which leaves the cache empty, so the next call
			// queries the service again.
			imei = tm.getDeviceId();  
		}else{
			imei = "";
		}
		return imei;
	}
	
	public static String getMacAddress(){
		if(mac != null){
			return mac;
		}
		
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if(wifi != null){
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
		}else{
			mac = "";
		}
		return mac;
	}
	
	public static String getVendorId(){
		if(android_id != null){
			return android_id;
		}
		
		android_id = Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID);  
		return android_id;
	}
	
	public static String getAppVersion(){
		if(version != null){
			return version;
		}
		
		String pkName =  activity.getPackageName();
		try{
			// Any failure, including a missing package, caches an empty string, so the lookup is
			// not retried.
			version = activity.getPackageManager().getPackageInfo(pkName, 0).versionName;
		}catch(Exception e){
			version = "";
		}
		return version;
	}
	
	public static String getBuildNo() {
		if(versionCode != null){
			return versionCode;
		}
		
		String pkName =  activity.getPackageName();
		try{
			// versionCode is an int stored as its decimal string, e.g. 37 becomes "37".
			versionCode = String.valueOf(activity.getPackageManager().getPackageInfo(pkName, 0).versionCode);
		}catch(Exception e){
			versionCode = "";
		}
		return versionCode;
	}
	
	public static void disableIdle() {
		// Posted instead of applied directly so the window flag changes on the Handler's thread
		// whatever thread calls this; the screen stays on until enableIdle clears the flag.
		mHandler.sendEmptyMessage(HANDLER_DISABLE_IDLE);
	}
	
	public static void enableIdle() {
		mHandler.sendEmptyMessage(HANDLER_ENABLE_IDLE);
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getOsVersion() {
		// Build.VERSION.SDK is the API level as a string, not the release name.
		return Build.VERSION.SDK;
	}
	
	public static void openUrl(String url) {
		Uri uri = Uri.parse(url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
	
	public static void openBBS() {
		// Delegates to openUrl with a fixed forum address.
		openUrl("http://tieba.baidu.com/f?kw=%B8%E3%B9%D6%C8%FD%B9%FA");
	}
	
	public static boolean fileExist(String szPath) {
		File f = new File(szPath);
		return f.exists();
	}

	static final int MAX_RES_VER_LEN = 100;
	
	// Parses the leading decimal digits of the stream as a version number
	private static int getResVerFromInput(InputStream in) throws IOException {
		byte[] bytes = new byte[MAX_RES_VER_LEN];
		// Uses a single read of up to 100 bytes. Each byte becomes a digit by subtracting '0'
		// (48), so "123" gives (1*10+2)*10+3 = 123. The loop stops at the first byte that is not a
		// digit. An empty stream makes read return -1, the loop is skipped, and the result is 0.
		int readLen = in.read(bytes, 0, MAX_RES_VER_LEN);
		int buildNum = 0; 
		for (int i = 0; i < readLen && bytes[i] >= '0' && bytes[i] <= '9'; ++i) { 
            buildNum=buildNum*10+(bytes[i]-'0'); 
        }
		return buildNum;
	}
	
	private static int getAppResVer() {
		int appResVer = 0;
		InputStream in;
		try {
			in = Cocos2dxHelper.getAssetManager().open("resource");
			appResVer = getResVerFromInput(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return appResVer;
	}
	
	/**
	 * Collects each file below szDir as a path relative to the starting directory; szDir must end
	 * with a separator because names are appended directly, e.g. cache/a/b.png gives "a/b.png".
	 */
	private static void getAllFilesUnderDir(String szDir, String relDir, ArrayList<String> vPaths) {
		File dir = new File(szDir);
		File[] files = dir.listFiles();

	    for (File f : files) {  
            if(f.isDirectory()) {
            	// recursive call
        		getAllFilesUnderDir(szDir + f.getName() + "/", relDir + f.getName() + "/", vPaths);
            } else {
                vPaths.add(relDir + f.getName());
            }
        }  
	}
	/**
	 * Does nothing unless the cache holds its own resource version file.
	 */
	public static void clearCacheDirForOlderResource() {
		String szCacheDir = Cocos2dxHelper.getCacheDir();

		String szPath = szCacheDir + "resource";
		File fIn = new File(szPath);
		if(!fIn.exists()) {
			return;
		}
		int appResVer = getAppResVer();
		int srcResVer = 0;
		FileInputStream fin=null;
		try {
			fin = new FileInputStream(fIn);
			// If the cached version file cannot be read, srcResVer stays 0, so any positive
			// bundled version triggers the purge.
			srcResVer = getResVerFromInput(fin);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// E.g. bundled 120 and cached 115 get past this check and purge; equal versions or a newer
		// cache keep every file.
		if(appResVer <= srcResVer) {
			// no need
			return;
		}
		
		// delete every cached file that the app's assets also contain
		ArrayList<String> vPaths = new ArrayList<String>();
		// An empty starting prefix makes each entry line up with an asset path.
		getAllFilesUnderDir(szCacheDir, "", vPaths);

		for(String p : vPaths) {
			String szDestFilePath = szCacheDir + p;

		    InputStream in;
			// Opening the asset only tests that the same path exists in the APK; a failed open
			// throws and the cached file is kept. The cached resource file has a bundled twin, so
			// it is deleted as well.
			try {
				in = Cocos2dxHelper.getAssetManager().open(p);
				
				File file = new File(szDestFilePath);
			    file.delete();
			    in.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The view is built on the UI thread because WebView creation and layout changes must happen
	 * there.
	 */
	public static void openUrlInternal(final String urlToOpen) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebView wv = new WebView(activity);
				wv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				wv.setId(11111);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setWebChromeClient(new WebChromeClient());
				wv.setWebViewClient(new WebViewClient(){
					public void onPageFinished(WebView view, String url){
						super.onPageFinished(view,url);
					}
					
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode,description, failingUrl);
					}
					
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return super.shouldOverrideUrlLoading(view, url);
					}
				});
				// Downloads are not handled inside the WebView; each one is handed to an external
				// browser through a browsable VIEW intent.
				wv.setDownloadListener(new DownloadListener() {
					@Override
					public void onDownloadStart(String url, String userAgent,
							String contentDisposition, String mimetype,
							long contentLength) {

						downloadByBrowser(url);
					}

					private void downloadByBrowser(String url) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
					}
				});
				wv.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Back on key-down removes the overlay and restores sensor landscape,
						// undoing the portrait lock set when it opened; other keys return false
						// and pass through.
						if(event.getAction() == KeyEvent.ACTION_DOWN) {
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								// dismiss web view
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								activity.mMainLayout.removeView(v);
								return true;
							}
						}
						return false;
					}
				});
				wv.loadUrl(urlToOpen);
				activity.mMainLayout.addView(wv);
				// Portrait is forced while the page is shown; the Back handler above switches it
				// back.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
	}
}
