package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.agent.mbean.ValueSerializer;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class AttributeRequest extends MBeanRequest
{
    private MBeanAttributeInfo attributeInfo;
    private Object value;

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
     * Order is object name, attribute info, then the new value, matching readBody.
     */
    @Override
    protected void writeBody(DataOutput out) throws IOException
    {
        super.writeBody(out);
        // The false flag passed when writing is not passed to readAttributeInfo, so both sides
        // must agree on the format it selects.
        MBeanInfoSerializer.writeAttributeInfo(out, attributeInfo, false);
        ValueSerializer.writeValue(out, value, null);
    }

    @Override
    public void readBody(DataReader dr, int v) throws IOException
    {
        super.readBody(dr, v);
        attributeInfo = MBeanInfoSerializer.readAttributeInfo(dr);
        value = ValueSerializer.readValue(dr);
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
