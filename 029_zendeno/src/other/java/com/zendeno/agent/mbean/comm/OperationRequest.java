/*
 * Request to invoke an MBean operation, adding the operation's metadata and an argument list after
 * the object name. writeBody and readBody mirror each other field by field, and the empty
 * constructor serves a receiver that fills the fields through readBody.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.protocol.DataReader;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.agent.mbean.ValueSerializer;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanOperationInfo;

public class OperationRequest extends MBeanRequest
{
    private MBeanOperationInfo operationInfo;
    private Object[] arguments;

    public OperationRequest()
    {
    }

    public OperationRequest(String objectName, MBeanOperationInfo operationInfo, Object[] arguments)
    {
        super(objectName);
        this.operationInfo = operationInfo;
        this.arguments = arguments;
    }

    @Override
    protected void writeBody(DataOutput out) throws IOException
    {
        super.writeBody(out);

        MBeanInfoSerializer.writeOperationInfo(out, operationInfo);

        // A null argument array is sent as a count of zero, so the receiver gets an empty array
        // rather than null.
        if(arguments == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(arguments.length);
            for(Object argument : arguments)
            {
                ValueSerializer.writeValue(out, argument, null);
            }
        }
    }

    @Override
    public void readBody(DataReader dr, int v) throws IOException
    {
        super.readBody(dr, v);
        
        operationInfo = MBeanInfoSerializer.readOperationInfo(dr);
        
        // The count sizes the array directly; a count of 2 reads exactly two values, in the order
        // they were written.
        arguments = new Object[dr.readInt()];
        for(int i = 0; i < arguments.length; i++)
        {
            arguments[i] = ValueSerializer.readValue(dr);
        }
    }

    public MBeanOperationInfo getOperationInfo()
    {
        return operationInfo;
    }

    public Object[] getArguments()
    {
        return arguments;
    }
}
