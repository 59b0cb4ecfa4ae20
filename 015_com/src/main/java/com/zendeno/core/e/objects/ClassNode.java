/*
 * Groups heap objects under one class and records the MethodInfo id of the group itself and of
 * each object added, in the collection that getStats returns. Each add goes to GroupNode first and
 * then records the id.
 */
package com.zendeno.core.e.objects;

import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.storage.Snapshot;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.maps.HotspotMap;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.collections.sets.MutableIdCollection;

public class ClassNode extends GroupNode {

    private final MutableIdCollection stats;

    public ClassNode(Snapshot modifier, ItemInfo info) {
        super(modifier, info);
        stats = new IdSet();
        // info must not be null, since its MethodInfo is read here; a null MethodInfo is simply
        // not recorded.
        addRecord(info.getMethodInfo());
    }

    @Override
    public void add(int nodeIndex, long objectIndex, long retainedSize, MethodInfo info) {
        super.add(nodeIndex, objectIndex, retainedSize, info);
        addRecord(info);
    }

    private void addRecord(MethodInfo info) {
        if (info != null) {
            stats.add(info.getId());
        }
    }

    @Override
    public IdCollection getStats() {
        return stats;
    }

    @Override
    public boolean isClassObjectGroup() {
        return false;
    }

    @Override
    public boolean supportsClassMap(HotspotMap<MethodInfo> methodMap) {
        return true;
    }

    @Override
    public boolean isInstanceGroup() {
        return false;
    }

}
