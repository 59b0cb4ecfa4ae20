/*
 * Lock-graph action that makes the session panel show the panel of the current graph view.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.lockgraph.AbstractLockGraphView;
import com.zendeno.frontend.lockgraph.ActionRegistry;
import com.zendeno.frontend.sections.locks.graph.LockGraphAction;
import com.zendeno.frontend.stacktrace.ViewPanel;

import javax.swing.JComponent;

public class OpenThreadDumpAction extends LockGraphAction {
    public OpenThreadDumpAction(ActionRegistry registry, FrontendFrame mainFrame, JComponent component) {
        super(registry, mainFrame, component);
    }

    @Override
    public void updateState() {
    }

    @Override
    protected void performAction() {
        AbstractLockGraphView view = getGraphView();
        // With no graph view there is no panel to show, so the action does nothing. The empty
        // updateState above leaves the action's state unchanged.
        if (view != null) {
            ViewPanel panel = view.getPanel();
            ((FrontendFrame) panel.getFrame()).getSessionPanel().showView(panel);
        }
    }
}
