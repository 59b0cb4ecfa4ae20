/*
 * Checked exception that carries a message and a cause for monitoring lookups.
 */
package com.zendeno.attach.monitor;

public class MonitorException extends Exception
{
    public MonitorException(String s, Throwable throwable)
    {
        super(s,throwable);
    }
}
