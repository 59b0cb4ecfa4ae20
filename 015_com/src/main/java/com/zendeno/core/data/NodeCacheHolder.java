/*
 * Gives access to method descriptors keyed by id and as an array, to execution-site references
 * keyed by id, and to the descriptor map currently in effect, which may differ from the main one.
 */
package com.zendeno.core.data;

import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.collections.api.maps.AbstractLongMap;

public interface NodeCacheHolder {
    AbstractLongMap<MethodDescriptor2> getObjects();

    MethodDescriptor2[] getObjectsArray();

    AbstractLongMap<ExecutionSiteDescriptor> getReferences();

    AbstractLongMap<MethodDescriptor2> getActiveObjects();
}
