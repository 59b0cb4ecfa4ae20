/*
 * A checked exception that just wraps a cause supplied by the caller.
 */
package com.zendeno.agent.probe.define;

public class DefinitionException extends Exception {
    public DefinitionException(Throwable cause) {
        super(cause);
    }
}
