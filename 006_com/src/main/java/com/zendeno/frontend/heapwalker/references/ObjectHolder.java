package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.data.ClassData;

/**
 * Supplies the class data that the source and bytecode actions work on.
 */
public interface ObjectHolder {
    public ClassData getObject();
}
