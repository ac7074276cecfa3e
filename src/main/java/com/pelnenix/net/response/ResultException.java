package com.pelnenix.net.response;

/**
 * A request that gave no result.
 */
public class ResultException extends Exception {
    public ResultException() {
        super("The request gave no result");
    }
}
