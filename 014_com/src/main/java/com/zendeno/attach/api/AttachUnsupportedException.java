/*
 * Checked exception with a message and optional cause, declared by VirtualMachineFactory.attach.
 */
package com.zendeno.attach.api;

public class AttachUnsupportedException extends Exception
{
    public AttachUnsupportedException(String message)
    {
        super(message);
    }

    public AttachUnsupportedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
