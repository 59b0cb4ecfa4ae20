/*
 * Popup over a locking history graph that, when preparing its selection, brings the graph's view
 * panel to the front of the session panel; closing needs no cleanup.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.lockgraph.BaseLockGraph;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;
import com.zendeno.frontend.lockgraph.MonitorHistoryPopup;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.JComponent;

public class ThreadHistoryAction extends MonitorHistoryPopup {

    public ThreadHistoryAction(LockingHistoryGraph graph, FrontendContext context, JComponent source) {
        super(graph, context, source);
    }

    @Override
    public void onClose() {
        // nothing to do here
    }

    @Override
    protected void prepareSelection() {
        BaseLockGraph graph = getGraph();
        // With no graph attached nothing is shown, and the view panel's context must be a
        // FrontendContext for the cast to succeed.
        if (graph != null) {
            ViewPanel viewPanel = graph.getViewPanel();
            FrontendContext context = (FrontendContext) viewPanel.getContext();
            context.getSessionPanel().showView(viewPanel);
        }
    }
}
