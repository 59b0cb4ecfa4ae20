/*
 * A GroupNode that reports itself as an instance group and not as a class-object group; its fixed
 * instance flag, read by getInstance, makes describe in BiggestObjects regroup its members by
 * class.
 */
package com.zendeno.core.e.objects;

import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.storage.Snapshot;

public class InstanceNode extends GroupNode {

    private final boolean instance;

    public InstanceNode(Snapshot modifier, ItemInfo info, boolean instance) {
        super(modifier, info);
        this.instance = instance;
    }

    public boolean getInstance() {
        return instance;
    }

    @Override
    public boolean isInstanceGroup() {
        return true;
    }

    @Override
    public boolean isClassObjectGroup() {
        return false;
    }

}
