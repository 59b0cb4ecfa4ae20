/*
 * Runs one MBean request against the server that owns its object name and writes back an error
 * message and a stack trace. Subclasses supply invoke; handle parses the name, finds the server,
 * calls invoke, and turns any failure into the two strings before writing them. readFrom reads the
 * same two strings on the receiving side. The strings are instance fields that handle never
 * clears, so on a fresh handler both stay null when invoke succeeds.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.util.DataUtil;
import com.zendeno.agent.util.JavaVersion;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

abstract public class RequestHandler<T extends MBeanRequest>
{
    private String errorMessage;
    private String stackTrace;

    abstract protected void invoke(T request, ObjectName objectName, MBeanServer server) throws Exception;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void readFrom(DataInput in, int v) throws IOException
    {
        errorMessage = DataUtil.readLargeString(in);
        stackTrace = DataUtil.readLargeString(in);
    }

    public void handle(T request, DataOutputStream out) throws IOException
    {
        try
        {
            ObjectName objectName = ObjectName.getInstance(request.getObjectName());
            MBeanServer server = MBeanManager.findServer(objectName);
            if(server != null)
            {
                invoke(request, objectName, server);
            }
            else
            {
                // No stack trace is recorded here, so stackTrace keeps whatever it held before.
                errorMessage = "MBean not found";
            }
        }
        catch (MBeanException e)
        {
            recordError(e);
        }
        catch (RuntimeMBeanException e)
        {
            recordError(e);
        }
        catch (Throwable e)
        {
            recordError(e);
        }

        // Both strings are written even on success, so the reader always consumes exactly two.
        DataUtil.writeLargeString(out, errorMessage);
        DataUtil.writeLargeString(out, stackTrace);
    }

    private void recordError(final Exception e)
    {
        // MBeanException and RuntimeMBeanException reach this overload and wrap what the MBean
        // threw, so one level of cause is unwrapped and reported; other throwables from the
        // Throwable catch go straight to the other overload with no unwrapping.
        if(e.getCause() != null)
        {
            recordError(e.getCause());
        }
        else
        {
            recordError((Throwable)e);
        }
    }

    private void recordError(Throwable t)
    {
        // Falls back to the class name when the message is null or empty, e.g. a bare
        // NullPointerException is reported as "java.lang.NullPointerException".
        errorMessage = t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : t.getClass().getName();
        stackTrace = JavaVersion.describeThrowable(null, t);
    }
}
