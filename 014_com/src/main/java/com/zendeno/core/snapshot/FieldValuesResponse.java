/*
 * Decodes, from an agent event, the primitive field values or array elements of a list of heap
 * objects and keeps them by object id. Each record gives an id, an object type code and a class
 * id, which the supplied class lookup resolves. The class's field descriptors then decide how many
 * values follow in the stream and of what kind.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.util.primitive.map.ClassLookup;
import com.zendeno.core.util.primitive.map.IntKeyArrayMap;
import com.zendeno.core.util.primitive.map.IntKeyMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FieldValuesResponse extends ProfilingData {
    private final IntKeyMap<List<Object>> values = new IntKeyArrayMap<>();
    private final ClassLookup<ClassData> classes;

    public FieldValuesResponse(ClassLookup<ClassData> classes) {
        this.classes = classes;
    }

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        super.read(in, firstSnapshot);
        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            int id = in.readInt();
            HeapObjectType type = HeapObjectType.fromCode(in.readInt());
            ClassData cls = classes.get(in.readId());
            List<Object> fieldValues = new ArrayList<>();
            // Classes give their static fields and instances give all their fields, in descriptor
            // order. cls must resolve for these two types. Any other type is read as an array,
            // with its length first.
            if (type == HeapObjectType.CLASS || type == HeapObjectType.INSTANCE) {
                List<FieldDescriptor> fields = null;
                if (type == HeapObjectType.CLASS) {
                    fields = cls.getStaticFields();
                } else if (type == HeapObjectType.INSTANCE) {
                    fields = cls.getAllFields();
                }
                for (FieldDescriptor field : fields) {
                    // Object-typed fields are skipped without reading anything, so the list holds
                    // only the remaining values in field order, and the stream must carry exactly
                    // those.
                    if (field.isObjectType()) {
                        continue;
                    }
                    Object value = field.readAgentValue(in, 8);
                    fieldValues.add(value);
                }
            } else {
                int size = in.readInt();
                ArrayElement.readElements(in, 8, fieldValues, type, size);
            }
            // The list is stored under the id read at the start of this record.
            values.put(id, fieldValues);
        }
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    public IntKeyMap<List<Object>> getValues() {
        return values;
    }
}
