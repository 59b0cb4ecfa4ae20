/*
 * Read-only access to heap profiling data: a method index, live and GC trees, and live and GC
 * object maps keyed by long ids.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.MethodId;
import com.zendeno.core.comm.payload.heap.HeapTree;
import com.zendeno.core.util.collection.index.Index;

import java.util.Map;

public interface HeapView {
    Index<MethodId> getIndex();

    HeapTree getLiveTree();

    HeapTree getGcTree();

    Map<Long, MethodId> getLiveObjects();

    Map<Long, MethodId> getGcObjects();
}
