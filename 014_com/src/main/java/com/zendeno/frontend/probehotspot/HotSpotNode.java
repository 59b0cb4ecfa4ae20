/*
 * Call tree node created with a preset value, a sample count and a given node id.
 */
package com.zendeno.frontend.probehotspot;

import com.zendeno.core.calltree.CallTreeNode;

public class HotSpotNode extends CallTreeNode {

    public HotSpotNode(long value, int count, long nodeId) {
        super(nodeId, (short)0);
        setValue(value);
        setSampleCount(count);
    }

}
