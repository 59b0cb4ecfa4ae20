/*
 * Describes one operation call on a named MBean and serializes it. The wire layout is the base
 * name, the operation info, an int argument count and then that many values, and read takes the
 * fields back in exactly that order.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSerializer;
import com.zendeno.agent.mbean.ValueSerializer;
import com.zendeno.agent.serialization.SnapshotInput;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanOperationInfo;

public class InvokeOperationRequest extends MBeanRequest {
    private MBeanOperationInfo operationInfo;
    private Object[] arguments;

    public InvokeOperationRequest(String name, MBeanOperationInfo operationInfo, Object[] arguments) {
        super(name);
        this.operationInfo = operationInfo;
        this.arguments = arguments;
    }

    /**
     * Used before read fills every field from a stream.
     */
    public InvokeOperationRequest() {
    }

    @Override
    protected void write(DataOutput out) throws IOException {
        super.write(out);
        MBeanSerializer.writeOperationInfo(out, operationInfo);
        // A null argument array is sent as count 0, so after read it comes back as an empty array,
        // never null.
        if (arguments == null) {
            out.writeInt(0);
        } else {
            out.writeInt(arguments.length);
            for (Object argument : arguments) {
                ValueSerializer.writeValue(out, argument, null);
            }
        }
    }

    @Override
    public void read(SnapshotInput in, int version) throws IOException {
        super.read(in, version);
        operationInfo = MBeanSerializer.readOperationInfo(in);
        arguments = new Object[in.readInt()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = ValueSerializer.readValue(in);
        }
    }

    public MBeanOperationInfo getOperationInfo() {
        return operationInfo;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
