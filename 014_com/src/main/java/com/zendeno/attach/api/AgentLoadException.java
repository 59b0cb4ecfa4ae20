/*
 * Checked exception with a message and optional cause, declared by the agent loading calls.
 */
package com.zendeno.attach.api;

public class AgentLoadException extends Exception
{
    public AgentLoadException(String message)
    {
        super(message);
    }

    public AgentLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
