/*
 * Connects a ButtonStateUpdater to a call tree view. It creates the updater as the state action,
 * attaches it to the panel and root button factory of views that are a CallTreeContext, and
 * refreshes its enabled flags on each state update before the base update runs.
 */
package com.zendeno.frontend.calltree2;

public class StatsActionsAdapter extends ActionSupport {

    public StatsActionsAdapter(AbstractCallTreeView view) {
        super(view);
    }

    @Override
    public void updateState() {
        ButtonStateUpdater buttonStateUpdater = getSelectionAction();
        if (buttonStateUpdater != null) {
            buttonStateUpdater.updateEnabledState();
        }
        super.updateState();
    }

    @Override
    protected StatsAction createStateAction() {
        return new ButtonStateUpdater(getSessionFrameTree());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        AbstractCallTreeView view = getView();
        if (view instanceof CallTreeContext) {
            CallTreeContext context = (CallTreeContext) view;
            // The cast relies on getStateAction returning the updater made by createStateAction.
            ButtonStateUpdater updater = (ButtonStateUpdater) getStateAction();
            context.getPanel().attach(updater);
            context.getRootButtonFactory().attach(updater);
        }
    }

    private ButtonStateUpdater getSelectionAction() {
        return (ButtonStateUpdater) getStateAction();
    }
}
