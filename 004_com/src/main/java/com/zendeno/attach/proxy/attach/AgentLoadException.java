/*
 * Checked exception for agent load failures; ProxyFactory maps same-named delegate exceptions here
 * through the (String, Throwable) constructor.
 */
package com.zendeno.attach.proxy.attach;

public class AgentLoadException extends Exception {

    public AgentLoadException(String message) {
        super(message);
    }

    public AgentLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
