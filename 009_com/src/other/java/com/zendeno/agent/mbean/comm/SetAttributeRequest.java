/*
 * Describes setting one attribute of a named MBean. The wire layout is the base name, the
 * attribute info and then the new value, and read takes them back in that order.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSerializer;
import com.zendeno.agent.mbean.ValueSerializer;
import com.zendeno.agent.serialization.SnapshotInput;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class SetAttributeRequest extends MBeanRequest {
    private MBeanAttributeInfo attributeInfo;
    private Object value;

    public SetAttributeRequest(String name, MBeanAttributeInfo attributeInfo, Object value) {
        super(name);
        this.attributeInfo = attributeInfo;
        this.value = value;
    }

    /**
     * Used before read fills the fields from a stream.
     */
    public SetAttributeRequest() {
    }

    @Override
    protected void write(DataOutput out) throws IOException {
        super.write(out);
        MBeanSerializer.writeAttributeInfo(out, attributeInfo, false);
        ValueSerializer.writeValue(out, value, null);
    }

    @Override
    public void read(SnapshotInput in, int version) throws IOException {
        super.read(in, version);
        attributeInfo = MBeanSerializer.readAttributeInfo(in);
        value = ValueSerializer.readValue(in);
    }

    public MBeanAttributeInfo getAttributeInfo() {
        return attributeInfo;
    }

    public Object getValue() {
        return value;
    }
}
