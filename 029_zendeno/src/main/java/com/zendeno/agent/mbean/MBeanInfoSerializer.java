package com.zendeno.agent.mbean;

import com.zendeno.agent.util.DataUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Wire form of MBean metadata and attribute values; every read method mirrors the write method of
 * the same name. Each description is preceded by the writer's descriptions flag, so readers take
 * either form.
 * Values go through DataUtil, so values that are not primitives or strings arrive as strings.
 */
public class MBeanInfoSerializer {

    /**
     * Order: class name, description, attributes, operations, notifications. Constructors are not
     * sent.
     */
    public static void writeMBeanInfo(DataOutput out, MBeanInfo info, boolean descriptions) throws IOException {
        out.writeUTF(info.getClassName());
        writeDescription(out, info.getDescription(), descriptions);
        MBeanAttributeInfo[] attributes = info.getAttributes();
        out.writeInt(attributes.length);
        for (MBeanAttributeInfo attribute : attributes) {
            writeAttributeInfo(out, attribute, descriptions);
        }
        MBeanOperationInfo[] operations = info.getOperations();
        out.writeInt(operations.length);
        for (MBeanOperationInfo operation : operations) {
            writeOperationInfo(out, operation, descriptions);
        }
        MBeanNotificationInfo[] notifications = info.getNotifications();
        out.writeInt(notifications.length);
        for (MBeanNotificationInfo notification : notifications) {
            out.writeUTF(notification.getName());
            writeDescription(out, notification.getDescription(), descriptions);
            String[] types = notification.getNotifTypes();
            out.writeInt(types.length);
            for (String type : types) {
                out.writeUTF(type);
            }
        }
    }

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
    private static void writeOperationInfo(DataOutput out, MBeanOperationInfo info, boolean descriptions) throws IOException {
        out.writeUTF(info.getName());
        out.writeUTF(info.getReturnType());
        out.writeInt(info.getImpact());
        writeDescription(out, info.getDescription(), descriptions);
        MBeanParameterInfo[] parameters = info.getSignature();
        out.writeInt(parameters.length);
        for (MBeanParameterInfo parameter : parameters) {
            out.writeUTF(parameter.getName());
            out.writeUTF(parameter.getType());
            writeDescription(out, parameter.getDescription(), descriptions);
        }
    }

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
     * One value per attribute of the info, in the info's order, so the values stay index-aligned
     * with the attributes; an attribute missing from the list is sent as null.
     */
    public static void writeAttributeValues(DataOutput out, MBeanInfo info, AttributeList values) throws IOException {
        MBeanAttributeInfo[] attributes = info.getAttributes();
        out.writeInt(attributes.length);
        for (MBeanAttributeInfo attribute : attributes) {
            Object value = null;
            if (values != null) {
                for (Attribute candidate : values.asList()) {
                    if (attribute.getName().equals(candidate.getName())) {
                        value = candidate.getValue();
                        break;
                    }
                }
            }
            DataUtil.writeValue(out, value, true);
        }
    }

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
