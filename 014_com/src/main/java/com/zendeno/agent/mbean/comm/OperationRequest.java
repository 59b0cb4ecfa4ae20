/*
 * Request to invoke one MBean operation: after the object name it carries the operation's
 * MBeanOperationInfo and an argument array, sent as an int count followed by each argument encoded
 * by ValueCodec. writeEntries and readFrom must keep the same field order.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.ValueCodec;
import com.zendeno.agent.io.DataReader;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;

public class OperationRequest extends MBeanRequest {

    private MBeanOperationInfo operationInfo;
    private Object[] params;

    public OperationRequest(String objectName, MBeanOperationInfo operationInfo, Object[] params) {
        super(objectName);
        this.operationInfo = operationInfo;
        this.params = params;
    }

    public OperationRequest() {
    }

    @Override
    protected void writeEntries(DataOutput dos) throws IOException {
        super.writeEntries(dos);
        MBeanInfoCodec.writeOperationInfo(dos, operationInfo);
        // A null array is sent as count 0, so the receiver decodes an empty array rather than
        // null.
        if (params == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(params.length);
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                ValueCodec.writeValue(dos, param, null);
            }
        }
    }

    @Override
    public void readFrom(DataReader dis, int jpVersion) throws IOException {
        super.readFrom(dis, jpVersion);
        operationInfo = MBeanInfoCodec.readOperationInfo(dis);
        int length = dis.readInt();
        // A negative count would otherwise skip the loop and quietly yield an empty array, so it
        // is rejected as corrupt input.
        if (length < 0) {
            throw new IOException("Invalid parameter count: " + length);
        }
        // Growing a list instead of presizing an array avoids an up-front allocation sized by the
        // count read from the stream.
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < length; i++) {
            values.add(ValueCodec.readValue(dis));
        }
        params = values.toArray();
    }

    public MBeanOperationInfo getOperationInfo() {
        return operationInfo;
    }

    public Object[] getParams() {
        return params;
    }
}
