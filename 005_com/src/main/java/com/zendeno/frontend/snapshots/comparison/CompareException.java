/*
 * Unchecked exception carrying a message and an integer error code. The one-argument constructor
 * sets the code to 0, and the comparison view's data checks throw it with code 2.
 */
package com.zendeno.frontend.snapshots.comparison;

public class CompareException extends RuntimeException {

    private int errorCode;

    public CompareException(String message) {
        this(message, 0);
    }

    public CompareException(String message, int errorCode) {
        super(message);

        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
