package com.zendeno.agent;

/**
 * Implemented by classes that hold data which can be released.
 */
public interface Releasable {

    /**
     * Releases the held data.
     */
    public void release();

}
