/*
 * Node data attached to a call-tree node for one hot spot row. It pairs the row's counted value
 * with its payload entry, and exposes the entry id boxed as a Long plus the value's count and
 * total. HotSpotsView reads these when it sets the model's bounds.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.data.CountedValue;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class HotSpotValueNode extends CallTreeNode.NodeData {
    private CountedValue value2;
    private PayloadInfo entry;
    private Long methodId;

    public HotSpotValueNode(CallTreeNode node, CountedValue value, PayloadInfo entry) {
        super( node );
        this.value2 = value;
        this.entry = entry;
        this.methodId = _Long.valueOf( entry.getId().intValue() );
    }

    public PayloadInfo getEntry() {
        return entry;
    }

    public Long getId() {
        return methodId;
    }

    public int getCount2() {
        return value2.getCount();
    }

    public long getValue2() {
        return value2.getTotal();
    }
}
