/*
 * Per-request record passed between JSONHttpRequest and its listener: request() fills the OUT
 * fields before queuing, the worker fills the IN fields after a 200 response, and mUserData is
 * carried along for the caller.
 */
package com.elriren.sanguo.lib;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {
	
	/*
	 * OUT
	 */
	public String							mURL = "";
	/**
	 * Null means GET; non-null means POST.
	 */
	public List<NameValuePair> 				mParams = null;
	public Object							mUserData = null;
	public JSONHttpRequestListener			mListener = null;

	/*
	 * IN
	 */
	public JSONObject						mJSONObject = null;
	public JSONArray						mJSONArray = null;
	
}
