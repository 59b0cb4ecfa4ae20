package com.zendeno.attach.jfr;

/**
 * Exception that indicates that an operation was cancelled.
 */
public class CancelledException extends Exception {
}
