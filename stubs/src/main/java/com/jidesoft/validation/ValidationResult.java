// Stand-in for the commercial JIDE class of this name (com.jidesoft.validation), written only with the members this project calls.
package com.jidesoft.validation;

/**
 * Outcome of validating one value: valid or not, with a message for the user and how the
 * editor behaves on failure (0: keep editing, 1: keep editing and show the message).
 */
public class ValidationResult {
    public static final ValidationResult OK = new ValidationResult(0, true, 0, null);

    private final int id;
    private final boolean valid;
    private final int failBehavior;
    private final String message;

    public ValidationResult(int id, boolean valid, int failBehavior, String message) {
        this.id = id;
        this.valid = valid;
        this.failBehavior = failBehavior;
        this.message = message;
    }

    public ValidationResult(int id, boolean valid, int failBehavior) {
        this(id, valid, failBehavior, null);
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return valid;
    }

    public int getFailBehavior() {
        return failBehavior;
    }

    public String getMessage() {
        return message;
    }
}
