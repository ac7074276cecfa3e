/*
 * Holds why a hub request failed: a failure kind, the message the hub sent, and the exception
 * caught, each set separately, so any of them may be null.
 */
package com.pelnenix.bearing.client.global.service;

/**
 * Why a request to the hub failed.
 */
public class HubError {

    /** The kinds of failure. */
    public enum HubErrorCode {
        DEVICE_OFFLINE,
        UNAUTHORIZED_REQUEST,
        ITEM_NOT_FOUND,
        ERROR_PROCESSING_ITEM,
        GENERIC_EXCEPTION
    }

    private HubErrorCode statusCode;
    private String hubErrorMessage;
    private Exception exception;

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Prints "null" for a kind or message that was never set.
        return statusCode + ": " + hubErrorMessage;
    }
}
