package com.zendeno.frontend.docker;

/**
 * A failed step while attaching to a JVM in a container; its message is shown to the user as is.
 */
public class AttachFailure extends Exception {

    public AttachFailure(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String getFailureMessage() {
        return getMessage();
    }
}
