/*
 * Runs an MBean operation and carries its return value back: invoke stores what
 * MBeanSupport.invokeOperation returns, and the value travels after the base class's two error
 * strings, in the same order when written and read.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSupport;
import com.zendeno.agent.mbean.ValueSerializer;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class InvokeOperationHandler extends MBeanRequestHandler<InvokeOperationRequest> {
    private Object result;

    @Override
    public void readFrom(DataInput in, int version) throws IOException {
        super.readFrom(in, version);
        result = ValueSerializer.readValue(in);
    }

    @Override
    public void writeTo(InvokeOperationRequest request, DataOutputStream out) throws IOException {
        super.writeTo(request, out);
        // If invoke threw or no server held the MBean, result was never assigned and is written as
        // it stands, which is null on a new handler.
        ValueSerializer.writeValue(out, result, null);
    }

    @Override
    protected void invoke(InvokeOperationRequest request, ObjectName name, MBeanServer server) throws Exception {
        result = MBeanSupport.invokeOperation(name, server, request.getOperationInfo(), request.getArguments());
    }

    public Object getResult() {
        return result;
    }
}
