/*
 * Decodes the values of one object, class or array. It reads and skips an id, reads the field type
 * and resolves the referenced class through the lookup. If the presence flag is set, it collects
 * either the non-reference field values, static ones for a class and all fields for an instance,
 * or a length-prefixed run of array elements. When the flag is false, items keeps its earlier
 * value, which is null on a fresh instance.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectListResponse extends AgentCommand {
    private ArrayList<Object> items;
    private ClassLookup<ClassInfo> source;

    public ObjectListResponse(ClassLookup<ClassInfo> source) {
        this.source = source;
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);

        // The value of this id is unused, but it must be read to keep the stream aligned.
        in.readId();
        FieldType fieldType = FieldType.fromId(in.readInt());
        ClassInfo refClass = source.get(in.readId());

        if (in.readBoolean()) {
            items = new ArrayList<Object>();

            // class and instance values are read field by field, everything else as an array
            if (fieldType == FieldType.CLASS || fieldType == FieldType.INSTANCE) {
                ArrayList<FieldInfo> fieldList = fieldType == FieldType.CLASS ?
                        refClass.getStaticFields() : refClass.getAllFields();

                // readValue is not called for reference fields, so the stream is expected to hold
                // values only for non-reference fields, in the order of the field list.
                for (FieldInfo fieldInfo : fieldList) {
                    if (!fieldInfo.isReference()) items.add(fieldInfo.readValue(in));
                }
            }
            else {
                // Array elements come as a size followed by the values, which are decoded by
                // element type.
                int size = in.readInt();
                ArrayDump.readValues(in, items, fieldType, size);
            }
        }
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isCumulative() {
        return false;
    }

    public ArrayList<Object> getItems() {
        return items;
    }
}
