package com.zendeno.frontend;

/**
 * Does nothing; waitForEventThread posts it to wait until the Swing event queue has been drained.
 */
final class NoOpRunnable implements Runnable 
{
    @Override
    public void run()
    {
        // no op
    }
}
