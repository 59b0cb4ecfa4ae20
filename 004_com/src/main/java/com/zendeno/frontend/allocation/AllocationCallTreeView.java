/*
 * Implements the call-tree variant of the allocation view by giving the shared allocation view
 * base an AllocationCallTreePanel and the message-key texts for its toolbar, calculate prompt and
 * action. The selected frame keys and the call-tree context are read directly from that panel,
 * which the base creates in its initComponents step.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.util.List;

public class AllocationCallTreeView extends AbstractAllocationView {

    public AllocationCallTreeView(ViewHost host) {
        super(host);
    }

    @Override
    protected TreeViewPanel createTreePanel() {
        return new AllocationCallTreePanel(getSessionView(), this);
    }

    protected AllocationCallTreePanel getCallTreePanel() {
        // The cast holds because createTreePanel here only ever builds an AllocationCallTreePanel.
        return (AllocationCallTreePanel)super.getTreePanel();
    }

    public List<FrameLocation> getSelectedKeys() {
        return getCallTreePanel().getSelectedKeys();
    }

    public CallTreeContext getCallTreeContext() {
        // The panel itself acts as the call-tree context, so callers see the same live state the
        // tree shows.
        return getCallTreePanel();
    }

    @Override
    public String getToolbarText() {
        return FrontendMessages.getMessage("calculate.call.tree.toolbar");
    }

    @Override
    public String getCalculateTextBefore() {
        return FrontendMessages.getMessage("allocation.call.tree.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return FrontendMessages.getMessage("allocation.call.tree.calculate.suffix");
    }

    @Override
    public String getActionName() {
        return FrontendMessages.getMessage("calculate.allocation.call.tree.action");
    }

    @Override
    public String getActionDescription() {
        return FrontendMessages.getMessage("calculate.allocation.call.tree.description");
    }

    @Override
    protected TreeViewPanel getTreePanel() {
        return getCallTreePanel();
    }
}
