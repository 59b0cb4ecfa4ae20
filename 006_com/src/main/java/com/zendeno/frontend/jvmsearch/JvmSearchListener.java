/*
 * Progress sink for JvmLocator; isCanceled is polled during a search to stop it early.
 */
package com.zendeno.frontend.jvmsearch;

public interface JvmSearchListener {
    void setJVMsFound(int jvmsFound);
    void setDirectory(String directory);
    boolean isCanceled();
}
