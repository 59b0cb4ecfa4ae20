/*
 * Declares three queries: recording active, pending changes and live mode.
 */
package com.zendeno.frontend.aggregation;

public interface RecordingStateListener {

    public boolean isRecordingActive();
    
    public boolean hasPendingChanges();
    
    public boolean isLiveMode();
}
