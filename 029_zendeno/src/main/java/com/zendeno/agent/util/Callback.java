package com.zendeno.agent.util;

/**
 * Told the outcome of an asynchronous call made for a payload: its status code, or the error it
 * failed with.
 */
public interface Callback<P> {

    void onResult(P payload, int statusCode);

    void onError(P payload, Throwable error);
}
