package com.zendeno.agent.probe.support;

/**
 * Carries an exception of a probe through code that may not throw it; ProbeHandler rethrows the
 * cause.
 */
public class ProbeWrapperException extends RuntimeException {
    public ProbeWrapperException(Throwable cause) {
        super(cause);
    }
}
