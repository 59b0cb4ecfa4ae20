/*
 * Request to set one MBean attribute: after the object name it carries the attribute's
 * MBeanAttributeInfo and the new value encoded by ValueCodec. write and readFrom handle these in
 * the same order, the parent's fields first, so a change to one must be mirrored in the other.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.ValueCodec;
import com.zendeno.agent.protocol.AgentDataInput;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class AttributeRequest extends MBeanRequest {

    private MBeanAttributeInfo attributeInfo;
    private Object value;

    public AttributeRequest(String objectName, MBeanAttributeInfo attributeInfo, Object value) {
        super(objectName);
        this.attributeInfo = attributeInfo;
        this.value = value;
    }

    /**
     * Used when decoding; attributeInfo and value stay null until readFrom fills them.
     */
    public AttributeRequest() {
    }

    @Override
    protected void write(DataOutput dos) throws IOException {
        super.write(dos);
        MBeanInfoCodec.writeAttributeInfo(dos, attributeInfo);
        ValueCodec.writeValue(dos, value, null);
    }

    @Override
    public void readFrom(AgentDataInput dis, int jpVersion) throws IOException {
        super.readFrom(dis, jpVersion);
        attributeInfo = MBeanInfoCodec.readAttributeInfo(dis);
        value = ValueCodec.readValue(dis);
    }

    public MBeanAttributeInfo getAttributeInfo() {
        return attributeInfo;
    }

    public Object getValue() {
        return value;
    }
}
