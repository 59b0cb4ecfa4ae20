/*
 * Gives read access to profile data: thread call nodes keyed by long, heap and live-heap DataSet
 * stores, and ID-to-node maps for objects and live objects.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.model.CallNodeData;

import java.util.Map;

public interface ProfileDataSource
{
    LongKeyedMap<CallNodeData> getThreadNodes();

    com.zendeno.core.comm.analysis.store.DataSet getHeapStore();

    com.zendeno.core.comm.analysis.store.DataSet getLiveHeapStore();

    Map<Long, CallNodeData> getObjectsById();

    Map<Long,CallNodeData> getLiveObjectsById();
}
