/*
 * Gives access to the heap class data a view currently holds.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.model.HeapClassData;

public interface ObjectHolder {
    public HeapClassData getObject();
}
