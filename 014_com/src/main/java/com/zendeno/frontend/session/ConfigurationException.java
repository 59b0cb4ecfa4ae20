/*
 * A checked exception that carries only a message text and no cause.
 */
package com.zendeno.frontend.session;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
