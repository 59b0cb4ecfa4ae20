package com.welneria.framework.config;

/**
 * The first invalid value of a config: a message for the user and the key of the value, so the
 * editor can focus its field.
 */
public class ValidationError {

    private final String message;
    private final String key;

    public ValidationError(String message, String key) {
        this.message = message;
        this.key = key;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + ": " + message;
    }
}
