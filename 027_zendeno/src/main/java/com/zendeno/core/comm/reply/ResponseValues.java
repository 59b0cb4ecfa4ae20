/*
 * Reads the values of one heap object: an id, a type tag, and a class id resolved through the
 * HeapIndex. If a presence flag is set, it reads either the static fields, for CONCRETE_CLASS, or
 * the instance fields, for INSTANCE_OF_CLASS. Only non-object fields are read, in field order; any
 * other tag is read as array elements.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ArrayContent;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ResponseValues extends Response {
    private long timestamp;
    private ArrayList<Object> values;
    private HeapIndex<ClassData> resolver;

    public ResponseValues(HeapIndex<ClassData> resolver) {
        this.resolver = resolver;
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        // The first id read is stored as the timestamp.
        timestamp = input.readId();
        TypeTag type = TypeTag.fromCode(input.readInt());
        // The class is resolved before the values but is used only in the class and instance
        // branch.
        ClassData classData = resolver.get(input.readId());
        
        // When the flag is false, values is not assigned, and getValues returns null on a fresh
        // object.
        if (input.readBoolean()) {
            values = new ArrayList<Object>();
            if (type == TypeTag.CONCRETE_CLASS || type == TypeTag.INSTANCE_OF_CLASS) {
                ArrayList<FieldInfo> fieldInfos;
                if (type == TypeTag.CONCRETE_CLASS) {
                    fieldInfos = classData.getStaticFields();
                } else {
                    fieldInfos = classData.getAllInstanceFields();
                }
                for (Iterator<FieldInfo> it = fieldInfos.iterator(); it.hasNext();) {
                    FieldInfo info = it.next();
                    // Object-typed fields take no bytes here, so the list is shorter than the
                    // field list. For example, fields int, Object and long yield two values.
                    if (!info.isObjectType()) {
                        values.add(info.readValue(input));
                    }
                }
            } else {
                    // Every other tag is read as an array with a length prefix. A negative length
                    // throws, and then ArrayContent.readElements reads length elements of the
                    // tag's type.
                    int length = input.readInt();
                    if (length < 0) {
                        throw new IOException("invalid array length: " + length);
                    }
                    ArrayContent.readElements(input, values, type, length);
            }
        }
    }

    public boolean isSummary() {
        return false;
    }

    public boolean isLive() {
        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<Object> getValues() {
        return values;
    }
}
