/*
 * Holds an MBean's info and attribute values decoded from an agent reply; it is a pure response
 * that is neither a request nor expects a reply.
 */
package com.zendeno.core.mbeandata;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;
import java.util.List;

import javax.management.MBeanInfo;

public class MBeanData extends ProfilingData {
    private MBeanInfo beanInfo;
    private List<Object> values;

    @Override
    public void readData(AgentEvent in, int subMode) throws IOException {
        // Layout: a response flag, then for the info and for the values a presence flag followed
        // by the serialized data; anything absent keeps its prior value, null on a new instance.
        boolean response = in.readBoolean();
        if (response) {
            if (in.readBoolean()) {
                this.beanInfo = MBeanInfoSerializer.readMBeanInfo(in);
            }

            if (in.readBoolean()) {
                this.values = MBeanInfoSerializer.readValues(in);
            }
        }

    }

    public MBeanInfo getBeanInfo() {
        return this.beanInfo;
    }

    public List<Object> getValues() {
        return this.values;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanData{beanInfo=" + this.beanInfo + ", values=" + this.values + "}";
    }
}
