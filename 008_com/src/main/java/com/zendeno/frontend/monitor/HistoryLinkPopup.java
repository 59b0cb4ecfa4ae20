/*
 * Adds a button to a history-graph hyperlink popup that jumps to the same entry in the monitor
 * history list, and sends activated hyperlinks to graph selection. initComponents builds the
 * action and its button, and layoutComponents then puts that button on a new row below the
 * superclass content, so it relies on initComponents having run first. When clicked, the button
 * hides the popup and asks the list to reveal the linked id. It then either switches the main
 * panel to the list or warns that the entry is not there yet.
 */
package com.zendeno.frontend.monitor;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.monitor2.MonitorList;
import com.welneria.framework.gui.ActionButton;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class HistoryLinkPopup extends HyperlinkPopup {

	private ActionButton historyButton;
	private Action showAction;

	public HistoryLinkPopup(HistoryGraphModel graph) {
		super(graph);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		showAction = new AbstractAction("Show in monitor history") {
			@Override
			public void actionPerformed(ActionEvent event) {
				hidePopup();
				MonitorGraphPanel graphPanel = getOwner();
				// The owner's panel must be a HeapPanel, or this cast throws ClassCastException.
				HeapPanel panel = (HeapPanel)graphPanel.getPanel();
				MonitorList historyView = panel.getView().getMonitorList();

				// revealMonitor reports whether the id was found, and only then is the graph view
				// closed and the list shown.
				if (historyView.revealMonitor(getLinkId())) {
					graphPanel.closeView();
					panel.getMainWindow().getMainPanel2().showMonitor(historyView);
				} else {
					GuiHelper.showMessage(graphPanel, "The selected entry is not available in the monitor history view.\n\n" +
							"Events are added to the monitor history view after they complete.", JOptionPane.WARNING_MESSAGE);
				}
			}
		};

		historyButton = new ActionButton(showAction);
		historyButton.setBackground(getBackgroundColor());
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		getContentPane().add(historyButton, "newline");
	}

	@Override
	protected String getLayoutConstraints() {
		return "[]";
	}

	@Override
	protected void handleHyperlink(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// The link description must be a plain decimal long, or parseLong throws
			// NumberFormatException.
			long eventId = Long.parseLong(e.getDescription());
			navigate(eventId);
		}
	}

	@Override
	protected void navigate(long eventId) {
		hidePopup();
		// The hook runs after the popup is hidden and before the owner selects the event.
		prepareNavigation();
		((HistoryGraphModel)getOwner()).selectEvent(eventId);
	}

	protected void prepareNavigation() {
		// nothing to do here, subclasses may override
	}

}
