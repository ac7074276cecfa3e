/*
 * Carries one finished hub response from the network queue to its listener. result is typed
 * Object, but the constructor only stores the body String in it.
 */
package com.pelnenix.bearing.net.httpclient;

/**
 * A hub response as a request's listener gets it: status, headers and the body's text.
 */
public class CallbackResponse {
    final int status;
    final HttpHeaders headers;
    final Object result;

    public CallbackResponse(int status, HttpHeaders headers, String body) {
        this.status = status;
        this.headers = headers;
        this.result = body;
    }
}
