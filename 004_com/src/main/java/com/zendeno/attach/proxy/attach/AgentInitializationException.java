/*
 * Checked exception for agent start-up failures that can carry an integer return value.
 */
package com.zendeno.attach.proxy.attach;

public class AgentInitializationException extends Exception {

    private int returnValue;

    public AgentInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentInitializationException(String message) {
        super(message);
    }

    /**
     * Only this constructor sets returnValue; the others leave it 0, including the (String,
     * Throwable) one that ProxyFactory uses when it maps exceptions.
     */
    public AgentInitializationException(String message, int returnValue) {
        this(message);
        this.returnValue = returnValue;
    }

    public int returnValue() {
        return returnValue;
    }
}
