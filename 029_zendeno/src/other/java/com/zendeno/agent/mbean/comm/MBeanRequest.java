/*
 * Base request that carries only an MBean object name, written and read as a modified-UTF string
 * ahead of any subclass fields.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.protocol.AgentMessage;
import com.zendeno.agent.protocol.DataReader;

import java.io.DataOutput;
import java.io.IOException;

abstract public class MBeanRequest extends AgentMessage
{
    private String objectName;

    public MBeanRequest(String objectName)
    {
        this.objectName = objectName;
    }

    /**
     * Leaves the name null until readBody runs; calling writeBody before then fails because
     * writeUTF rejects null.
     */
    public MBeanRequest()
    {
    }

    @Override
    protected void writeBody(DataOutput out) throws IOException
    {
        out.writeUTF(objectName);
    }

    @Override
    public void readBody(DataReader dr, int v) throws IOException
    {
        objectName = dr.readUTF();
    }
    
    public String getObjectName()
    {
        return objectName;
    }
}
