/*
 * A serializable unit of work: ElevationClient.invoke sends it to HelperService, which runs
 * execute and returns the result. The matching finish hooks then run on each side, and
 * fallbackResult is used once the client has shut down.
 */
package com.zendeno.elevation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public interface RemoteTask<T> extends Serializable {
    T execute() throws Throwable;
    default void finish(ObjectInputStream in) throws IOException {

    }
    default void finish(ObjectOutputStream out) throws IOException {

    }
    T fallbackResult();
}
