/*
 * Declares a selection that takes frame locations through convertFrames, reports its selected
 * nodes and carries a RemovedNodes set through a setter and getter pair.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNodes;

import java.util.List;

public interface CallTreeSelection
{
    void convertFrames(List<FrameLocation> keys);

    List<FrameLocation> getSelectedNodes();

    void setRemovedNodes(RemovedNodes removedNodes);

    RemovedNodes getRemovedNodes();
}
