/*
 * Accepts written messages and reports whether it has been closed.
 */
package com.welneria.framework.util;

public interface Sink {
    void write(Object msg);

    boolean isClosed();
}
