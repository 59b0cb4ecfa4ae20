package com.zendeno.frontend.tracer;

import com.zendeno.core.model.HeapLink;
import com.zendeno.frontend.calltree.node.ClassCallNode;
import com.zendeno.frontend.calltree.node.NamedCountNode;
import com.zendeno.frontend.calltree.node.ThreadNode;

/**
 * Cursor over an array of call traces.
 */
class TraceCursor {
    /**
     * Items to iterate over.
     */
    HeapLink[] items;

    /**
     * Current trace item to read.
     */
    HeapLink current;

    /**
     * Index of {@link #current}.
     */
    int index;

    ThreadNode nodeView;
    NamedCountNode nodeEditor;
    ClassCallNode nodeRenderer;
    final TracerView owner;

    /**
     * All three node references start as null, and current stays unset until setIndex is first
     * called.
     */
    public TraceCursor(TracerView owner, HeapLink[] items) {
        this.owner = owner;

        index = 0;
        nodeView = null;
        nodeEditor = null;
        nodeRenderer = null;

        this.items = items;
    }

    /**
     * Sets the current index and the item at that index.
     */
    public void setIndex(int index) {
        // The index must lie within items; an out-of-range value throws before current is updated,
        // but only after index has already been changed.
        this.index = index;
        current = items[index];
    }
}
