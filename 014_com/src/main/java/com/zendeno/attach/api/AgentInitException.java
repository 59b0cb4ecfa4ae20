/*
 * Checked exception for a failed agent initialization; the message-and-int constructor stores an
 * int that returnValue() reads, otherwise it stays zero.
 */
package com.zendeno.attach.api;

public class AgentInitException extends Exception
{
    private int returnValue;

    public AgentInitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AgentInitException(String message)
    {
        super(message);
    }

    public AgentInitException(String message, int returnValue)
    {
        this(message);
        this.returnValue = returnValue;
    }

    public int returnValue()
    {
        return returnValue;
    }
}
