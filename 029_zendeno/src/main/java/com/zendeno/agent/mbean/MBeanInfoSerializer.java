package com.zendeno.agent.mbean;

import com.zendeno.agent.util.DataUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Wire form of MBean metadata and attribute values; writeAttributeInfo mirrors readAttributeInfo.
 * Each description is preceded by the writer's descriptions flag, so readers take
 * either form.
 * Values go through DataUtil, so values that are not primitives or strings arrive as strings.
 */
public class MBeanInfoSerializer {

    /**
     * Order: class name, description, attributes, operations, notifications. Constructors are not
     * sent.
     */
    public static MBeanInfo readMBeanInfo(DataInput in) throws IOException {
        String className = in.readUTF();
        String description = readDescription(in);
        MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[in.readInt()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = readAttributeInfo(in);
        }
        MBeanOperationInfo[] operations = new MBeanOperationInfo[in.readInt()];
        for (int i = 0; i < operations.length; i++) {
            operations[i] = readOperationInfo(in);
        }
        MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[in.readInt()];
        for (int i = 0; i < notifications.length; i++) {
            String name = in.readUTF();
            String notificationDescription = readDescription(in);
            String[] types = new String[in.readInt()];
            for (int j = 0; j < types.length; j++) {
                types[j] = in.readUTF();
            }
            notifications[i] = new MBeanNotificationInfo(types, name, notificationDescription);
        }
        return new MBeanInfo(className, description, attributes, new MBeanConstructorInfo[0], operations, notifications);
    }

    /**
     * Order: name, type, readable, writable, is-getter, then the description with its own flag.
     */
    public static void writeAttributeInfo(DataOutput out, MBeanAttributeInfo info, boolean descriptions) throws IOException {
        out.writeUTF(info.getName());
        out.writeUTF(info.getType());
        out.writeBoolean(info.isReadable());
        out.writeBoolean(info.isWritable());
        out.writeBoolean(info.isIs());
        writeDescription(out, info.getDescription(), descriptions);
    }

    public static MBeanAttributeInfo readAttributeInfo(DataInput in) throws IOException {
        String name = in.readUTF();
        String type = in.readUTF();
        boolean readable = in.readBoolean();
        boolean writable = in.readBoolean();
        boolean isGetter = in.readBoolean();
        return new MBeanAttributeInfo(name, type, readDescription(in), readable, writable, isGetter);
    }

    /**
     * Order: name, return type, impact, description, parameter count, then name, type and
     * description of each parameter.
     */
    private static MBeanOperationInfo readOperationInfo(DataInput in) throws IOException {
        String name = in.readUTF();
        String returnType = in.readUTF();
        int impact = in.readInt();
        String description = readDescription(in);
        MBeanParameterInfo[] parameters = new MBeanParameterInfo[in.readInt()];
        for (int i = 0; i < parameters.length; i++) {
            String parameterName = in.readUTF();
            String parameterType = in.readUTF();
            parameters[i] = new MBeanParameterInfo(parameterName, parameterType, readDescription(in));
        }
        return new MBeanOperationInfo(name, description, parameters, returnType, impact);
    }

    /**
     * One value per attribute of the info, in the info's order; an attribute without a value is null.
     */
    public static List<Object> readValues(DataInput in) throws IOException {
        int count = in.readInt();
        List<Object> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(DataUtil.readValue(in));
        }
        return values;
    }

    private static void writeDescription(DataOutput out, String description, boolean descriptions) throws IOException {
        out.writeBoolean(descriptions);
        if (descriptions) {
            DataUtil.writeLargeString(out, description);
        }
    }

    private static String readDescription(DataInput in) throws IOException {
        return in.readBoolean() ? DataUtil.readLargeString(in) : null;
    }
}
