/*
 * Holds one MBean attribute's metadata plus a value, built by the three-argument constructor for
 * sending or left empty and filled by readFrom on receipt; serialization appends both fields after
 * whatever the superclass writes.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.agent.util.DataUtil;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class AttributeRequest extends MBeanRequest
{
    private MBeanAttributeInfo attributeInfo;
    private Object value;

    /**
     * Leaves every field null so a receiver can create the object first and let readFrom fill it.
     */
    public AttributeRequest()
    {
    }

    public AttributeRequest(String objectName, MBeanAttributeInfo attributeInfo, Object value)
    {
        super(objectName);
        this.attributeInfo = attributeInfo;
        this.value = value;
    }

    /**
     * Order is object name, attribute info, then the new value, matching readFrom.
     */
    @Override
    protected void writeEntries(DataOutput out) throws IOException
    {
        super.writeEntries(out);
        // The false flag (no description) is written with the info, and readAttributeInfo follows it.
        MBeanInfoSerializer.writeAttributeInfo(out, attributeInfo, false);
        DataUtil.writeValue(out, value, true);
    }

    @Override
    public void readFrom(DataReader dr, int v) throws IOException
    {
        // The superclass part is read first because writeEntries writes it first; skipping it
        // would misalign the attribute info and value.
        super.readFrom(dr, v);
        attributeInfo = MBeanInfoSerializer.readAttributeInfo(dr);
        value = DataUtil.readValue(dr);
    }

    public MBeanAttributeInfo getAttributeInfo()
    {
        return attributeInfo;
    }

    public Object getValue()
    {
        return value;
    }
}
