package com.zendeno.agent.util;

/**
 * A wrapper for a script instance.
 */
abstract public class Script {

    /**
     * Arguments come positionally in the array; any exception thrown by the script propagates to
     * the caller.
     */
    abstract public Object evaluate(Object[] args) throws Exception;

}
