/*
 * Extends the stack-trace popup with a "Show in monitor history" button and with handling that
 * jumps the locking history graph to a chosen time. createPinButton builds the action and button,
 * and configurePopup adds that button on an extra row, so createPinButton must have run first.
 * Clicked hyperlinks and the inherited Show button both end in onEventSelected, which hides the
 * popup, runs the beforeShow hook and selects the time in the graph view.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.ActionButton;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.monitors.history.LockingHistoryLookup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;

public class HistoryPopup extends StackTracePanel {
    private ActionButton popupButton;
    private Action showAction;

    public HistoryPopup(LockingHistoryGraphView owner) {
        // The history graph view serves both as the graph owner and as the component the popup
        // belongs to.
        this(owner, owner);
    }

    protected HistoryPopup(LockingGraphViewBase graphView, JComponent component) {
        super(graphView, component);
    }

    @Override
    protected void createPinButton() {
        super.createPinButton();

        showAction = new AbstractAction("Show in monitor history") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The popup is hidden before the view switches or a message dialog opens.
                hidePopup();
                LockingGraphViewBase view = getGraphView();
                LockingHistoryMonitor monitor = (LockingHistoryMonitor) view.getMonitor();
                LockingHistoryLookup lookup = monitor.getHostView().getLookup();
                // The entry shown in the popup is looked up in the host view's history; if it is
                // found, the graph selection is cleared and the main panel switches to the monitor
                // history, otherwise only a message is shown.
                if (lookup.contains(getSelectedStack())) {
                    view.resetSelection();
                    ((SessionFrame) monitor.getFrame()).getMainPanel().showMonitorHistory(lookup);
                } else {
                    IconLoader.showMessage(view, "Monitor entry not found",
                            "The selected entry is not available in the monitor history view.\n\n"
                                    + "Events are added to the monitor history view after they complete.",
                            2);
                }
            }
        };
        popupButton = new ActionButton(showAction);
        // Matches the popup's background so the button blends into the panel.
        popupButton.setBackground(getBackgroundColor());
    }

    @Override
    protected void configurePopup() {
        super.configurePopup();
        // "newline" places the button below the base content, in the row added by
        // getRowConstraints.
        getContentPane().add(popupButton, "newline");
    }

    @Override
    protected String getRowConstraints() {
        // Appended to the base row constraints "[][grow]", this adds one auto-sized third row for
        // the button.
        return "[]";
    }

    @Override
    protected void onHyperlink(HyperlinkEvent e) {
        // Only clicks act; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The link description must hold a decimal time; any other text throws
            // NumberFormatException.
            long time = Long.parseLong(e.getDescription());
            onEventSelected(time);
        }
    }

    @Override
    protected void onEventSelected(long eventTime) {
        hidePopup();
        beforeShow();
        ((LockingHistoryGraphView) getGraphView()).selectTime(eventTime);
    }

    /**
     * Empty hook that subclasses can override to prepare the view before the graph moves to the
     * selected time.
     */
    protected void beforeShow() {}
}
