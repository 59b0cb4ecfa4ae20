/*
 * Callback that receives an error message together with the throwable behind it.
 */
package com.zendeno.integrations.listener;

public interface ErrorHandler {
    void onError(String errorMessage, Throwable throwable);
}
