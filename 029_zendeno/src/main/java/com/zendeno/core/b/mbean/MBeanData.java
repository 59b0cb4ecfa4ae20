/*
 * Holds an MBeanInfo together with a list of attribute values. After read or the two-argument
 * constructor, initDefaults makes sure neither is null. A missing info becomes EMPTY_INFO, and
 * missing values become a null-filled list with one slot per attribute. With the no-argument
 * constructor, both stay null until read is called.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class MBeanData extends ProfilingData {

    /**
     * Shared placeholder with empty strings and no attributes, constructors, operations or
     * notifications. It stands in whenever no info is available.
     */
    public static final MBeanInfo EMPTY_INFO = new MBeanInfo("", "", new MBeanAttributeInfo[0],
        new MBeanConstructorInfo[0], new MBeanOperationInfo[0], new MBeanNotificationInfo[0]);

    private MBeanInfo beanInfo;
    private List<Object> values;

    public MBeanData() {
    }

    public MBeanData(final MBeanInfo beanInfo, final List<Object> values) {
        this.beanInfo = beanInfo;
        this.values = values;
        initDefaults();
    }

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        // The layout is an outer hasData flag and, inside it, a hasInfo flag followed by the info,
        // then a hasValues flag followed by the values. Each part is optional.
        final boolean hasData = dataReader.readBoolean();
        if (hasData) {
            final boolean hasInfo = dataReader.readBoolean();
            if (hasInfo) {
                beanInfo = MBeanInfoSerializer.readMBeanInfo(dataReader);
            }
            final boolean hasValues = dataReader.readBoolean();
            if (hasValues) {
                values = MBeanInfoSerializer.readValues(dataReader);
            }
        }

        // Runs even when hasData is false, so an empty message still yields EMPTY_INFO and an
        // empty list.
        initDefaults();
    }

    private void initDefaults() {
        if (beanInfo == null) {
            beanInfo = EMPTY_INFO;
        }
        if (values == null) {
            // For example, info with 3 attributes and no values gives [null, null, null], so each
            // index lines up with the attribute at the same position.
            final int attributeCount = beanInfo.getAttributes().length;
            values = new ArrayList<>(attributeCount);
            for (int i = 0; i < attributeCount; i++) {
                values.add(null);
            }
        }
    }

    public MBeanInfo getBeanInfo() {
        return beanInfo;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanData{beanInfo=" + beanInfo + ", values=" + values + '}';
    }
}
