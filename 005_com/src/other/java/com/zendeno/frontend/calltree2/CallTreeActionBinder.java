/*
 * Thread tree panel whose views are CallTreeActionState instances. Before the base action update
 * it refreshes the current view's state. Whenever the view changes and the owner is a
 * CallTreeView, it hands the current view to the owner's settings and site filter.
 */
package com.zendeno.frontend.calltree2;

/**
 * Refreshes the actions of the call tree view
 */
public class CallTreeActionBinder extends ThreadTreePanel {

    public CallTreeActionBinder(CallTreeContext callTreeContext) {
        super(callTreeContext);
    }

    @Override
    public void updateActions() {
        // Skipped when there is no current view.
        CallTreeActionState summaryTree = isSummaryNode();
        if (summaryTree != null)
            summaryTree.updateState();
        super.updateActions();
    }

    @Override
    protected ThreadTreeView createView() {
        return new CallTreeActionState(createModel());
    }

    @Override
    protected void notifyViewChanged() {
        super.notifyViewChanged();

        CallTreeContext ct = getOwner();
        if (ct instanceof CallTreeView) {
            CallTreeView ctView = (CallTreeView)ct;
            ctView.getSettings().setView(isSummaryNode());
            ctView.getSiteFilter().setView(isSummaryNode());
        }
    }

    /**
     * The cast relies on views coming from createView, which returns CallTreeActionState; a null
     * view passes through unchanged.
     */
    private CallTreeActionState isSummaryNode() {
        return (CallTreeActionState) getCurrentView();
    }
}
