/*
 * Accessor contract for a call tree root that is made of a thread list and a removal plan node.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.util.List;

public interface CallTreeRootOwner
{
    void setThreads(List<ObjectLocation> threads);

    List<ObjectLocation> getThreads();

    void setNode(RemovalPlan node);

    RemovalPlan getNode();
}
