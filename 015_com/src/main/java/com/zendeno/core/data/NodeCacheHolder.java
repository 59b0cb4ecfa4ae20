package com.zendeno.core.data;

import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.core.util.collection.map.HotspotMap;

public interface NodeCacheHolder {
    HotspotMap<MethodDesc> getObjects();

    MethodDesc[] getObjectsArray();

    HotspotMap<ExecutionSiteDescriptor> getReferences();

    HotspotMap<MethodDesc> getActiveObjects();
}
