package com.zendeno.core.e.instance;

import com.zendeno.core.engine.ObjectDispatcher;

/**
 * Reads the records of the agent's own heap dump format: the tag byte is the item type code, as
 * ObjectDispatcher reads it; arrays of every element type share one record reader.
 */
public class HeapObjectDispatcher extends ObjectDispatcher {
    public HeapObjectDispatcher() {
        super(new ClassDump(), new InstanceSnapshot(), new ObjectArrayDump());
    }
}
