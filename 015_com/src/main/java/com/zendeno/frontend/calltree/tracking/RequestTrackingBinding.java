/*
 * Binds a RequestTrackingAction to a tree view, refreshing its state whenever the binding
 * refreshes and wiring it to the view's enable button and menu item when the view is a
 * CallTreeContext.
 */
package com.zendeno.frontend.calltree.tracking;

public class RequestTrackingBinding extends ActionBinding {
    public RequestTrackingBinding(ThreadTreeView view) {
        super(view);
    }

    @Override
    public void refreshAction() {
        RequestTrackingAction action = getAction();
        if(action != null)
            action.refreshState();
        super.refreshAction();
    }

    @Override
    protected TreeAction createAction() {
        return new RequestTrackingAction(getModel());
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        ThreadTreeView view = getView();
        if (view instanceof CallTreeContext) {
            RequestTrackingAction action = (RequestTrackingAction)currentAction();
            ((CallTreeContext)view).getEnableButton().setTrackingAction(action);
            ((CallTreeContext)view).getEnableMenuItem().setTrackingAction(action);
        }
    }

    private RequestTrackingAction getAction() {
        return (RequestTrackingAction)currentAction();
    }
}
