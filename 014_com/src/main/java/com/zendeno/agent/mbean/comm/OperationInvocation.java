/*
 * Invokes an MBean operation and carries its return value after the two status strings inherited
 * from MBeanCall; execute writes the status and then the result, and readFrom reads them back in
 * that order.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.mbean.ValueCodec;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OperationInvocation extends MBeanCall<OperationRequest> {

    private Object result;

    @Override
    public void readFrom(DataInput dis, int jpVersion) throws IOException {
        super.readFrom(dis, jpVersion);
        result = ValueCodec.readValue(dis);
    }

    @Override
    public void execute(OperationRequest request, DataOutputStream dos) throws IOException {
        // If invokeOnMBean failed, result keeps its earlier value, null on a fresh instance, and
        // is still written.
        super.execute(request, dos);
        ValueCodec.writeValue(dos, result, null);
    }

    @Override
    protected void invokeOnMBean(OperationRequest request, ObjectName name, MBeanServer server) throws Exception {
        result = MBeanManager.invokeOperation(name, server, request.getOperationInfo(), request.getParams());
    }

    public Object getResult() {
        return result;
    }
}
