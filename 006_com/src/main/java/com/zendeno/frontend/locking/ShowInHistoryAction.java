/*
 * Action of the "Show in monitor history" button: it hides the popup and asks the frame's monitor
 * history view to select the popup's selected event. On success it clears the graph tooltip and
 * restores that view; otherwise it tells the user that the entry is not there yet.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.lockhistory.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowInHistoryAction extends AbstractAction
{
    final DetailProviderImpl owner;

    ShowInHistoryAction(DetailProviderImpl owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.hidePopup();
        MonitorGraph graph = owner.getOwner();
        HistoryGraphView view = (HistoryGraphView)graph.getController();
        MonitorHistoryView monitorHistory = view.getFrame().getMonitorHistoryView();
        if (monitorHistory.selectRow(owner.getSelectedTrace()))
        {
            graph.clearTooltip();
            monitorHistory.restore();
        }
        else
            FrontendUtil.showMessage(graph, "The selected entry is not available in the monitor history view.\n\n" +
                "Events are added to the monitor history view after they complete.", 2);
    }
}
