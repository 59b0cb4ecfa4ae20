/*
 * Checked exception raised when attaching is refused; its (String, Throwable) constructor lets
 * ProxyFactory map same-named delegate exceptions.
 */
package com.zendeno.attach.proxy.attach;

public class AttachNotSupportedException extends Exception {

    public AttachNotSupportedException(String message) {
        super(message);
    }

    public AttachNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
