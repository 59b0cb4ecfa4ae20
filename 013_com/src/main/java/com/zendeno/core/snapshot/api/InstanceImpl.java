package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.Instance;
import com.zendeno.core.model.FieldRecord;
import com.zendeno.core.snapshot.objects.ObjectEntry;

import java.io.IOException;
import java.util.List;

/**
 * An instance whose field values are read from the dump on first access and then kept.
 */
class InstanceImpl extends HeapObjectImpl implements Instance {
    private List<Object> values;

    InstanceImpl(HeapContext context, ObjectEntry entry) {
        super(context, entry);
    }

    /**
     * The index counts among all instance fields, superclass fields included; reference fields
     * give the referenced heap object.
     */
    @Override
    public Object fieldValue(int idx) {
        try {
            FieldRecord field = record.getAllInstanceFields().get(idx);
            Object value = values().get(idx);
            return field.isReference() ? objectFor((Number) value) : value;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An unknown field name gives null, the same as a null field value.
     */
    @Override
    public Object fieldValue(String name) {
        int index = descriptor.fieldIndex(name);
        return index >= 0 ? fieldValue(index) : null;
    }

    private List<Object> values() throws IOException {
        if (values == null) {
            values = context.dump.getFieldValues(id);
        }
        return values;
    }
}
