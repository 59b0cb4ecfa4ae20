/*
 * Popup for a LockHistoryGraph that adds a button to show the selected event in the monitor
 * history table. Activated hyperlinks carry a timestamp in their description, and onShow passes it
 * to the graph's selectTime. initComponents must run before layoutComponents, which adds the
 * button that initComponents creates.
 */
package com.zendeno.frontend.history;

import com.A.A.B.O;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.monitors.history.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class LockingGraphPopup extends LockHistoryPopup {

    public LockingGraphPopup(LockHistoryGraph table) {
        super(table);
    }

    /**
     * The button for showing the entry in the monitor history.
     */
    private O actionButton;

    /**
     * The action to map to the button.
     */
    private Action showInHistoryAction;

    @Override
    protected void initComponents() {
        super.initComponents();
        showInHistoryAction = new AbstractAction("Show in monitor history") {
            public void actionPerformed(ActionEvent e) {
                hidePopup();
                MonitorGraphView view = getGraph();
                // The graph's data model is cast to LockingHistoryGraphView, so this action fails
                // unless the graph belongs to that page.
                LockingHistoryGraphView lhgv = (LockingHistoryGraphView)view.getDataModel();
                MonitorHistoryView mhv = lhgv.getHistorySession().getHistoryView();
                // selectEntry returns false when the event is not in the table model, and the
                // warning is shown in that case.
                if (mhv.selectEntry(getSelectedEvent())) {
                    view.revealRow();
                    lhgv.getSession().getNavigator().showHistoryView(mhv);
                } else {
                    FrontendApplication.showMessage(view,
                                                    "The selected entry is not available in the monitor history view.\n\n" +
                                                    "Events are added to the monitor history view after they complete.",
                                                    JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        actionButton = new O(showInHistoryAction);
        actionButton.setBackground(getButtonColor());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getContentPane().add(actionButton, "newline");
    }

    @Override
    protected String getExtraConstraints() {
        return "[]";
    }

    @Override
    protected void onHyperlink(HyperlinkEvent e) {
        // Only ACTIVATED events act, and the description must be a decimal long or parseLong
        // throws NumberFormatException.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            onShow(Long.parseLong(e.getDescription()));
    }

    @Override
    protected void onShow(long when) {
        // prepareNavigation runs after the popup hides and before selectTime, so subclasses can
        // prepare before the graph moves.
        hidePopup();
        prepareNavigation();
        ((LockHistoryGraph)getGraph()).selectTime(when);
    }

    /**
     * Empty hook for subclasses, called from onShow.
     */
    protected void prepareNavigation() {
    }
}
