package com.zendeno.attach;

/**
 * Thrown when a target VM could not load an agent; carries the return code the VM reported.
 */
public class AgentLoadException extends Exception {
    private final int returnCode;

    public AgentLoadException(String message) {
        this(message, 0);
    }

    public AgentLoadException(String message, int returnCode) {
        super(message);
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
