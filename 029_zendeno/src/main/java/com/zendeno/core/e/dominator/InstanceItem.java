/*
 * A class-loader group node that remembers whether it came from a recursive request, which
 * BiggestObjects.getChildStats reads to choose between regrouping and splitting; it reports static
 * fields and is not hidden.
 */
package com.zendeno.core.e.dominator;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItem;

public class InstanceItem extends ClassLoaderNode {

    private final boolean recursive;

    public InstanceItem(AbstractHeapAnalysis snapshot, HeapItem node, boolean recursive) {
        super(snapshot, node);
        this.recursive = recursive;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public boolean hasStaticFields() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
