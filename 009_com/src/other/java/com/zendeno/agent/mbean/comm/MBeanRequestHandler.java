/*
 * Runs a request against the MBean server that holds the named MBean and reports the outcome as
 * two strings, an error message and error details. writeTo does the work and writes those strings;
 * readFrom reads them back in the same order. Subclasses supply invoke and may append their own
 * data after both strings.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSupport;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.agent.util.StreamUtil;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public abstract class MBeanRequestHandler<T extends MBeanRequest> {
    /**
     * writeTo never clears either field, so both keep any values left by an earlier call on the
     * same instance.
     */
    private String errorMessage;
    private String errorDetails;

    protected abstract void invoke(T request, ObjectName name, MBeanServer server) throws Exception;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void readFrom(DataInput in, int version) throws IOException {
        errorMessage = StreamUtil.readString(in);
        errorDetails = StreamUtil.readString(in);
    }

    public void writeTo(T request, DataOutputStream out) throws IOException {
        try {
            ObjectName name = ObjectName.getInstance(request.getName());
            MBeanServer server = MBeanSupport.findServer(name);
            if (server != null) {
                invoke(request, name, server);
            } else {
                // Only the message is set here, so errorDetails is written as it stands.
                errorMessage = "MBean not found";
            }
        } catch (MBeanException e) {
            handleException(e);
        } catch (RuntimeMBeanException e) {
            handleException(e);
        } catch (Throwable e) {
            handleThrowable(e);
        }

        StreamUtil.writeString(out, errorMessage);
        StreamUtil.writeString(out, errorDetails);
    }

    private void handleException(Exception e) {
        if (e.getCause() != null) {
            handleThrowable(e.getCause());
        } else {
            handleThrowable(e);
        }
    }

    private void handleThrowable(Throwable t) {
        // A null or empty message falls back to the class name; for example, a
        // NullPointerException without a message yields java.lang.NullPointerException.
        errorMessage = t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : t.getClass().getName();
        errorDetails = AgentUtils.getStackTraceString(null, t);
    }
}
