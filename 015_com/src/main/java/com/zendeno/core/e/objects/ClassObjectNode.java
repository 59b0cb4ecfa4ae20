/*
 * A ClassNode variant for groups of class objects: it answers true to isClassObjectGroup and false
 * to supportsClassMap, and keeps all grouping and MethodInfo-id recording from ClassNode.
 */
package com.zendeno.core.e.objects;

import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.storage.Snapshot;
import com.zendeno.core.util.collections.maps.HotspotMap;

public class ClassObjectNode extends ClassNode {
    public ClassObjectNode(Snapshot modifier, ItemInfo info) {
        super(modifier, info);
    }

    @Override
    public boolean isClassObjectGroup() {
        return true;
    }

    @Override
    public boolean supportsClassMap(HotspotMap<MethodInfo> methodMap) {
        return false;
    }
}
