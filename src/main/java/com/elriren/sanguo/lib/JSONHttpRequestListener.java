/*
 * Callbacks from JSONHttpRequest: done after a parsed 200 response, error with 0 for non-200 and
 * -1 for failures, and cancel from cancel().
 */
package com.elriren.sanguo.lib;

public interface JSONHttpRequestListener {
	
	public void OnJSONRequestDone(JSONHttpRequestStub stub);
	
	public void OnJSONRequestError(JSONHttpRequestStub stub, int httpErrorCode);
	
	public void OnJSONRequestCancel(JSONHttpRequestStub stub);
	
}
