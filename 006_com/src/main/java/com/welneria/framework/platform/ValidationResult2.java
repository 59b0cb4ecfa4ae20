package com.welneria.framework.platform;

/**
 * The outcome of validating an item: valid, or a message for the user and the label of the
 * invalid field.
 */
public class ValidationResult2 {

    private final String message;
    private final String label;

    /** A valid result. */
    public ValidationResult2() {
        this(null, null);
    }

    public ValidationResult2(String message, String label) {
        this.message = message;
        this.label = label;
    }

    public boolean isValid() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    public String getLabel() {
        return label;
    }
}
