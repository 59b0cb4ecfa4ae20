/*
 * Base packet for MBean requests carrying the target object name: writeEntries writes it with
 * writeUTF and readFrom reads it first, so subclasses call super before handling their own fields;
 * the no-argument constructor leaves it null until readFrom.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.data.AbstractDataPacket;
import com.zendeno.agent.io.DataReader;

import java.io.DataOutput;
import java.io.IOException;

public abstract class MBeanRequest extends AbstractDataPacket {

    private String objectName;

    public MBeanRequest(String objectName) {
        this.objectName = objectName;
    }

    public MBeanRequest() {
    }

    @Override
    protected void writeEntries(DataOutput dos) throws IOException {
        dos.writeUTF(objectName);
    }

    @Override
    public void readFrom(DataReader dis, int jpVersion) throws IOException {
        objectName = dis.readUTF();
    }

    public String getObjectName() {
        return objectName;
    }
}
