package com.zendeno.frontend.allocation;

import com.zendeno.core.events.CallTreeKey;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.util.List;

/**
 * Allocation view backed by a call tree panel. It supplies the calculate texts and exposes the
 * selected call tree keys.
 */
public class AllocationCallTreeView extends AbstractAllocationView {

    public AllocationCallTreeView(ViewHost host) {
        super(host);
    }

    @Override
    protected TreeViewPanel createTreePanel() {
        return new AllocationCallTreePanel(getSessionView(), this);
    }

    /**
     * The cast holds because createTreePanel always returns an AllocationCallTreePanel.
     */
    protected AllocationCallTreePanel getCallTreePanel() {
        return (AllocationCallTreePanel)super.getTreePanel();
    }

    public List<CallTreeKey> getSelectedKeys() {
        return getCallTreePanel().getSelectedKeys();
    }

    /**
     * The panel itself is the call tree context.
     */
    public CallTreeContext getCallTreeContext() {
        return getCallTreePanel();
    }

    @Override
    public String getToolbarText() {
        return Messages.getMessage("calculate.call.tree.toolbar");
    }

    @Override
    public String getCalculateTextBefore() {
        return Messages.getMessage("allocation.call.tree.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return Messages.getMessage("allocation.call.tree.calculate.suffix");
    }

    @Override
    public String getActionName() {
        return Messages.getMessage("calculate.allocation.call.tree.action");
    }

    @Override
    public String getActionDescription() {
        return Messages.getMessage("calculate.allocation.call.tree.description");
    }

    @Override
    protected TreeViewPanel getTreePanel() {
        return getCallTreePanel();
    }
}
