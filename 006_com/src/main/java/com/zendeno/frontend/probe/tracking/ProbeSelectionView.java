/*
 * Shows a "Probe:" label and the inherited probe-type combo box in a two-column grid;
 * ProbeViewBase loads and saves the selection.
 */
package com.zendeno.frontend.probe.tracking;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeSelectionView extends ProbeViewBase {
	public ProbeSelectionView(ActionEditor e) {
		super(e);
	}

	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", ""));
		addComponent(panel);

		panel.add(addComponent(new JLabel("Probe:")));
		panel.add(getModel());
		return panel;
	}
}
