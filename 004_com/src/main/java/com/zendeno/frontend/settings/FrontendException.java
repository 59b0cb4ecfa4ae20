/*
 * Checked exception that carries only a message, with no cause.
 */
package com.zendeno.frontend.settings;

public class FrontendException extends Exception {
    public FrontendException(String message) {
        super(message);
    }
}
