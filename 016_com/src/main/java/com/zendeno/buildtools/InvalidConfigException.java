/*
 * Checked exception that carries only a message string to its caller.
 */
package com.zendeno.buildtools;

public class InvalidConfigException extends Exception {
    public InvalidConfigException(String message) {
        super(message);
    }
}
