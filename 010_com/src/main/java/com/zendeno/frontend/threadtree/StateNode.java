/*
 * Abstract tree node that adds to ThreadTreeNode a thread status and stack lines built with an
 * optional progress object.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.core.model.ThreadStatus;

import java.util.List;

public abstract class StateNode extends ThreadTreeNode {
    public abstract ThreadStatus getState();
    public abstract List<String> getStackLines(ThrottledProgress progress);
}
