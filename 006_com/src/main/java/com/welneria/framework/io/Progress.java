package com.welneria.framework.io;

/**
 * Progress of a stream transfer.
 */
public class Progress {

    /**
     * Told the number of bytes of each chunk that was transferred; may stop the transfer by
     * throwing InterruptedException.
     */
    public interface Listener {
        void update(long bytesRead) throws InterruptedException;
    }
}
