package com.zendeno.core.data;

import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.util.collection.map.HotspotMap;

public interface NodeCacheHolder {
    HotspotMap<MethodDescriptor2> getObjects();

    MethodDescriptor2[] getObjectsArray();

    HotspotMap<ExecutionSiteDescriptor> getReferences();

    HotspotMap<MethodDescriptor2> getActiveObjects();
}
