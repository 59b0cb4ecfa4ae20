package com.zendeno.core.comm.response;

/**
 * Receives progress updates.
 */
public interface ProgressListener {

    /**
     * Called incrementally.
     *
     * @param progress current progress
     */
    public void onProgress(int progress);

}
