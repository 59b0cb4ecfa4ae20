/*
 * Keeps toolbar button states in step with the call tree. The parent updates its buttons first,
 * then the unfilter, domain-change and bookmark-wrap flags go to the tree view's action set.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.frontend.calltree2.ButtonStateUpdater;

public class CallTreeController extends ButtonStateUpdater {
    public CallTreeController(CallTreeModel callTree) {
        super(callTree);
    }

    public CallTreeModel getCallTree() {
        return (CallTreeModel) super.getModel();
    }

    @Override
    protected void applyState(boolean moveButtons, boolean unfilterButtons, boolean domainChangeButton, boolean wrapBookmarkButtons) {
        super.applyState(moveButtons, unfilterButtons, domainChangeButton, wrapBookmarkButtons);

        TreeViewBase treeView = getCallTree().getCallTree();
        treeView.getTreeActions().updateButtons(unfilterButtons, domainChangeButton, wrapBookmarkButtons);
    }

    /**
     * Delegates to getCallTree(), which reads super.getModel(), so this override does not call
     * itself.
     */
    @Override
    public com.zendeno.frontend.views.analysis.treebase.CallTreeModel getModel() {
        return getCallTree();
    }

}
