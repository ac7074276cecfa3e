/*
 * Holds what one HTTP call produced: its Result, a HubError, the status code and the response
 * headers, all set through the constructors and read through getters.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

public class CompassHttpResult {
	
	private HttpHeaders _headers;
	Result _result;
	
	HubError _error;
	public HubError getError() { return this._error; }

	public Result getResult() { return this._result; }
	
	private int _statusCode;
	
	public int getStatusCode() { return this._statusCode; }
	
	public CompassHttpResult(Result result,
			int statusCode,
			HubError error,
			HttpHeaders headers) {
		this(result, error);
		this._statusCode = statusCode;				
		this._headers = headers;
	}
	
	/**
	 * Leaves the status code at 0 and the headers null; the four-argument constructor chains here
	 * and then fills both.
	 */
	public CompassHttpResult(Result result, HubError hubError){
		this._result = result;
		this._error = hubError;
		
	}

	public HttpHeaders getHeaders() {
		return this._headers;
	}
	
}
