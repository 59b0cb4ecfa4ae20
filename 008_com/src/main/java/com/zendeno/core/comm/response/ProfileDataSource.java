package com.zendeno.core.comm.response;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.ids.collections.maps.IdNameMap;

import java.util.Map;

public interface ProfileDataSource
{
    IdNameMap<CallNodeData> getThreadNodes();

    com.zendeno.core.comm.response.store.DataSet getHeapStore();

    com.zendeno.core.comm.response.store.DataSet getLiveHeapStore();

    Map<Long, CallNodeData> getObjectsById();

    Map<Long,CallNodeData> getLiveObjectsById();
}
