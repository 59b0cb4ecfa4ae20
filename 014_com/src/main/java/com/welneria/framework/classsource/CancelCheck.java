/*
 * Polled during long scans so the work can stop early once it returns true.
 */
package com.welneria.framework.classsource;

public interface CancelCheck {
    boolean isCancelled();
}
