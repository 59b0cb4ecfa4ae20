package com.zendeno.frontend.settings;

/**
 * Signals an unusable JVM configuration (deleted, not found, or not a usable Java home); the
 * message is shown to the user.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
