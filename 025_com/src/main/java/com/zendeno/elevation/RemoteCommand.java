package com.zendeno.elevation;

import java.io.Serializable;

public interface RemoteCommand<T> extends Serializable
{
    /**
     * This method will be executed in the helper service.
     * @return the result
     * @throws Throwable any kind of exception
     */
    public T execute() throws Throwable;

    /**
     * Called when the connection to the helper was shut down.
     * @return a fallback return value
     */
    public T fallback();
}
