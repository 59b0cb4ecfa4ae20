package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.StringInstance;
import com.zendeno.core.snapshot.objects.ObjectEntry;

import java.io.IOException;

/**
 * A java.lang.String instance; its value is decoded by the dump.
 */
class StringInstanceImpl extends InstanceImpl implements StringInstance {

    StringInstanceImpl(HeapContext context, ObjectEntry entry) {
        super(context, entry);
    }

    @Override
    public String value() {
        try {
            return context.dump.readString(id);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
