/*
 * Samples one numeric value from a JMX MBean attribute, following nested values along an attribute
 * path. sample() finds the server that hosts the object name and reads the first path element as
 * an attribute. It then passes each further element to AttributePathUtil.resolve, applied to the
 * previous result. toValue converts a final Number through Sampler.getTelemetryValue. Each failure
 * sets its own TelemetryStatus on the inherited status and returns Long.MIN_VALUE, the value that
 * marks a missing sample.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.mbean.AttributePathUtil;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanTelemetry extends Telemetry2 {
    private final ObjectName objectName;
    /**
     * The first element is the MBean attribute name, and later elements are resolved one after
     * another against its value; an empty array fails at attributePath[0], and the outer catch
     * reports that as MBEAN_EXCEPTION.
     */
    private final String[] attributePath;

    public MBeanTelemetry(String telemetryName, String lineName, ObjectName objectName, String[] attributePath) {
        super(telemetryName, lineName);
        this.objectName = objectName;
        this.attributePath = attributePath;
    }

    public long sample() {
        try {
            MBeanServer server = MBeanManager.findServer(objectName);
            if (server == null) {
                // Separates the case where no MBean server exists at all from the case where
                // servers exist but none holds this object name.
                setStatus(MBeanManager.hasServers()
                                  ? TelemetryStatus.MBEAN_NOT_FOUND
                                  : TelemetryStatus.MBEAN_NO_SERVERS,
                          null);
                MessageUtil.debugOut(LogCategory.MBEAN, 5, objectName + " not found");
                return Long.MIN_VALUE;
            }
            Object value;
            int index;
            try {
                value = server.getAttribute(objectName, attributePath[0]);
                index = 1;
            }
            catch (AttributeNotFoundException e) {
                setStatus(TelemetryStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
                MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + e);
                return Long.MIN_VALUE;
            }


            // A null intermediate value ends the walk early; that null then reaches toValue and is
            // reported as MBEAN_NO_NUMERIC_VALUE. For example, path {"HeapMemoryUsage", "used"}
            // reads the attribute and then resolves "used" once.
            while (value != null && index < attributePath.length) {
                try {
                    value = AttributePathUtil.resolve(value, attributePath[index]);
                    index++;
                }
                catch (AttributePathUtil.ResolveException e) {
                    setStatus(TelemetryStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
                    MessageUtil.debugOut(LogCategory.MBEAN, 2, this + ": " + e.getMessage());
                    return Long.MIN_VALUE;
                }
            }

            return toValue(value);
        }
        catch (Throwable e) {
            setStatus(TelemetryStatus.MBEAN_EXCEPTION, e);
            MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + e);
            return Long.MIN_VALUE;
        }
    }

    protected long toValue(Object o) {
        if (o instanceof Number) {
            long value = Sampler.getTelemetryValue((Number)o, 100, 2);
            // The status returns to NONE only on a numeric result, so a telemetry that recovers
            // counts as a status change in setStatus.
            setStatus(TelemetryStatus.NONE, null);
            return value;
        }
        setStatus(TelemetryStatus.MBEAN_NO_NUMERIC_VALUE, null);
        MessageUtil.debugOut(LogCategory.MBEAN, 1, "no number value for " + this + ": " + (o == null ? "<null>" : o.getClass()));
        return Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        return "MBeanTelemetry{" +
                ", objectName=" + objectName +
                ", attributePath=" + Arrays.toString(attributePath) +
                '}';
    }
}
