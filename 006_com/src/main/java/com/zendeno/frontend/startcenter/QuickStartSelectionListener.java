/*
 * Passes each radio button action to updateExplanation, so the connector line and the text follow
 * the clicked option; the event source must be a JRadioButton.
 */
package com.zendeno.frontend.startcenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class QuickStartSelectionListener implements ActionListener {
	final QuickStartDialog dialog;

	QuickStartSelectionListener(QuickStartDialog n) {
		dialog = n;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.updateExplanation((JRadioButton) e.getSource());
	}
}
