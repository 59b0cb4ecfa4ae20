/*
 * Call tree panel whose panel model is a TreeSelectionActions over a new tree model. Before each
 * base action update it recomputes that model's action states, and when the panel is selected it
 * registers the current model as a selection listener with the context's tree actions and button
 * factory.
 */
package com.zendeno.frontend.calltree2;

public class TreeSelectionPresenter extends CallTreePanel
{
    public TreeSelectionPresenter(CallTreeView model)
    {
        super(model);
    }

    @Override
    public void updateActions()
    {
        // With no current model only the base update runs.
        TreeSelectionActions actions = isSnapshotSource();
        if (actions != null)
            actions.refreshActionStates();
        super.updateActions();
    }

    @Override
    protected NodeEntry createPanelModel()
    {
        return new TreeSelectionActions(createTreeModel());
    }

    @Override
    protected void notifyPanelSelected()
    {
        super.notifyPanelSelected();
        CallTreeView controller = getController();
        if (controller instanceof CallTreeContext) {
            CallTreeContext ctx = (CallTreeContext) controller;
            // The cast holds because createPanelModel always produces TreeSelectionActions.
            TreeSelectionActions actions = (TreeSelectionActions) getCurrent();
            ctx.getTreeActions().addSelectionListener(actions);
            ctx.getButtonFactory().addSelectionListener(actions);
        }
    }

    private TreeSelectionActions isSnapshotSource()
    {
        return (TreeSelectionActions) getCurrent();
    }
}
