/*
 * Callback for a request's life: when it starts, when it fails with a HubError, or when it
 * finishes with a status, headers and a response object.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

public interface HttpClientResultCallback {

	public void didStartRequest();
	public void didFinishWithError(HubError error);
	
	public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseObject);
	
}
