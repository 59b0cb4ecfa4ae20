/*
 * Call tree node for hot spot trees; it keeps AbstractTimeTreeNode's behaviour and only returns
 * "hot spot " from markSiblings.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.threadtree.AbstractTimeTreeNode;

public class HotSpotNode extends AbstractTimeTreeNode {
    public HotSpotNode(CallNodeData2 callNode, CallTree tree) {
        super(callNode, tree);
    }

    @Override
    protected String markSiblings() {
        return "hot spot ";
    }
}
