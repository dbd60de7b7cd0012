/*
 * Runs HTTP requests one at a time on a background thread and delivers parsed JSON to listeners on
 * the thread that created the instance. request() appends a stub to a shared queue; run() polls
 * it, sends POST when the stub has params and GET otherwise, parses a 200 body into the stub, and
 * posts an outcome code to the Handler. The Handler then calls the stub's listener, so cancel()
 * clearing the listener suppresses later callbacks. Construct it on a thread with a Looper, since
 * the Handler binds there.
 */
package com.elriren.sanguo.lib;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable {
	/**
	 * FIFO queue shared by callers and the worker; each access locks the Vector's own monitor,
	 * which is also the lock the synchronized blocks use.
	 */
	private Vector<JSONHttpRequestStub>  			mRequestList = new Vector<JSONHttpRequestStub>();
	private boolean									mRunning = false;
	/**
	 * Used only by the worker thread and reused for every request.
	 */
	private DefaultHttpClient						mDefaultHttpClient = new DefaultHttpClient();
	private Context									mContext = null;
	
	/**
	 * Constructor
	 * 
	 * @param ctx : the context object for system
	 */
	public JSONHttpRequest(Context ctx) {
		mContext = ctx;
		
		mRunning = true;
		// The thread starts at once; field initializers, including handler, have already run, so
		// results can be posted from the first request on.
		new Thread(this).start();
	}
	
	/**
	 * HTTP request with json return.
	 */
	public JSONHttpRequestStub request(String apiUrl,
										List<NameValuePair> params,
										JSONHttpRequestListener requestListener,
										Object userData) {
		JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mListener = requestListener;
		stub.mURL = apiUrl;
		stub.mUserData = userData;
		stub.mParams = params;
		synchronized (mRequestList) {
			mRequestList.add(stub);
		}
		return stub;
	}
	
	/**
	 * Cancel a request that does not start yet. 
	 * Listener callback is still being called.
	 * 
	 * @param stub : The HTTP request to cancel
	 */
	public void cancel(JSONHttpRequestStub stub) {
		synchronized (mRequestList) {
			// If the worker has already taken the stub, removal does nothing, but clearing the
			// listener still skips that request's done or error callback.
			mRequestList.removeElement(stub);
		}
		if ( stub.mListener != null )
			stub.mListener.OnJSONRequestCancel(stub);
		stub.mListener = null;
	}
	
	public void close() {
		// The loop exits after its current iteration; queued stubs are dropped without cancel
		// callbacks.
		mRunning = false;
		mRequestList.clear();
	}
	
	@Override
	public void run() {
		while (mRunning) {
			JSONHttpRequestStub stub = null;
			synchronized (mRequestList) {
				if ( ! mRequestList.isEmpty() ) {
					// Taken under the lock so request() and cancel() cannot interleave with the
					// take.
					stub = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
			if ( stub != null ) {
				try {
					// make http request
					HttpRequestBase			request = null;
					String url = stub.mURL;

					// Non-null params, even an empty list, select POST with a UTF-8 form body.
					if ( stub.mParams != null ) {
						request = new HttpPost(url);
						UrlEncodedFormEntity params = new UrlEncodedFormEntity(stub.mParams, HTTP.UTF_8);
						((HttpPost)request).setEntity(params);
					} else {
						request = new HttpGet(url);
					}

					HttpParams reqParams = request.getParams();
					// Turns off the Expect: 100-continue handshake so the POST body goes out with
					// the headers.
					reqParams.setBooleanParameter("http.protocol.expect-continue", false);
					request.addHeader("Cache-Control", "no-cache");
					request.addHeader("Pragma", "no-cache");
					HttpHost proxy = getProxy();
					// The proxy is set on the shared client for each request; null removes the one
					// an earlier request set.
					mDefaultHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					if ( proxy != null ) {
						request.addHeader("Accept", "*/*");
					}
					HttpResponse response = mDefaultHttpClient.execute(request);
					//
					// ok, process the response back
					//
					if ( HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode() ) {
						// Convert default charset to "UTF-8".
						String body = new String(EntityUtils.toByteArray(response.getEntity()), HTTP.UTF_8);
						// json parser
						JSONTokener tokener = new JSONTokener(body);
						// A body that is a JSON string or number sets neither field but is still
						// reported as success.
						Object obj = tokener.nextValue();
						if ( obj.getClass().equals(JSONObject.class) ) {
							stub.mJSONObject = (JSONObject) obj;
						} else if ( obj.getClass().equals(JSONArray.class) ) {
							stub.mJSONArray = (JSONArray) obj;
						}
						// 1: success
						handler.obtainMessage(1, stub).sendToTarget();
						continue;
					} else {
						// 0: non-200 response
						EntityUtils.consume(response.getEntity());
						handler.obtainMessage(0, stub).sendToTarget();
						continue;
					}
				} catch (Exception e) {
					// Any failure, including a parse error, reports -1; listeners receive these
					// codes, not the HTTP status.
					handler.obtainMessage(-1, stub).sendToTarget();
					e.printStackTrace();
					continue;
				}
			}
			try {
				// Sleeps only when the queue was empty; each handled request continues straight to
				// the next take.
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the Looper of the constructing thread; what 1 calls done, and any other code (0 or
	 * -1) calls error with that code.
	 */
	private Handler	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONHttpRequestStub stub = (JSONHttpRequestStub) msg.obj;
			if ( msg.what == 1 ) {
				if ( stub.mListener != null )
					stub.mListener.OnJSONRequestDone(stub);
			} else {
				if ( stub.mListener != null )
					stub.mListener.OnJSONRequestError(stub, msg.what);
			}
		}
	};

	private HttpHost getProxy() {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// A connected Wi-Fi (supplicant state COMPLETED) means no proxy. Otherwise the system default
		// proxy is used when its port is positive.
		if(wm!=null && wm.isWifiEnabled() && wm.getConnectionInfo() != null
				&& wm.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
			return null;
		}
		
		int defaultPort = Proxy.getDefaultPort();
		if ( defaultPort > 0 ) {
			String host = Proxy.getDefaultHost();
			return new HttpHost(host, defaultPort);
		}
		return null;
	}
	
	
}
