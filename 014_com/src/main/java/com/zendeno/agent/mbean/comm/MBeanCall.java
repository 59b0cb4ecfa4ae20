/*
 * Base for a remote MBean call whose outcome travels as two strings, an error message and a stack
 * trace. execute parses the request's object name, finds the MBeanServer that holds it, hands off
 * to the subclass's invokeOnMBean, and turns any failure into those two fields before writing them
 * to the stream. readFrom reads the same two strings in the same order on the receiving side.
 * Subclasses override both methods to append and read their own result after the two strings.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.mbean.ValueCodec;
import com.zendeno.agent.util.FileContentReader;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public abstract class MBeanCall<T extends MBeanRequest> {

    private String errorMessage;
    private String stackTrace;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void readFrom(DataInput dis, int jpVersion) throws IOException {
        errorMessage = ValueCodec.readString(dis);
        stackTrace = ValueCodec.readString(dis);
    }

    /**
     * A missing server is reported as a plain message with no stack trace, while any thrown error
     * fills both fields.
     */
    public void execute(T request, DataOutputStream dos) throws IOException {
        try {
            ObjectName name = ObjectName.getInstance(request.getObjectName());
            MBeanServer mbeanServer = MBeanManager.findMBeanServer(name);
            if (mbeanServer != null) {
                invokeOnMBean(request, name, mbeanServer);
            } else {
                errorMessage = "MBean not found";
            }
        } catch (MBeanException e) {
            recordException(e);
        } catch (RuntimeMBeanException e) {
            recordException(e);
        } catch (Throwable t) {
            recordError(t);
        }
        // Both strings are written whether or not the call failed, so the reader can always
        // consume them in this fixed order.
        ValueCodec.writeString(dos, errorMessage);
        ValueCodec.writeString(dos, stackTrace);
    }

    /**
     * MBeanException and RuntimeMBeanException wrap what the MBean itself threw, so the cause is
     * reported when there is one, and the wrapper only otherwise.
     */
    private void recordException(Exception e) {
        if (e.getCause() != null) {
            recordError(e.getCause());
        } else {
            recordError(e);
        }
    }

    private void recordError(Throwable t) {
        // A null or empty message is replaced by the exception's class name, so a recorded failure
        // never carries an empty message.
        errorMessage = t.getMessage() == null || t.getMessage().length() == 0 ? t.getClass().getName() : t.getMessage();
        stackTrace = FileContentReader.stackTraceToString(null, t);
    }

    protected abstract void invokeOnMBean(T request, ObjectName name, MBeanServer mbeanServer) throws Exception;

}
