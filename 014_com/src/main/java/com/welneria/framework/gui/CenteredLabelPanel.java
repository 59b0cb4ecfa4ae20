/*
 * Shows one message centered horizontally in a white panel, with the label filling the panel
 * through BorderLayout's center region.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CenteredLabelPanel extends JPanel {
	
	public CenteredLabelPanel(String message) {
		this.setLayout(new BorderLayout());
		JLabel label = new JLabel(message);
		label.setHorizontalAlignment(JLabel.CENTER);
		this.add(label, BorderLayout.CENTER);
		this.setBackground(Color.WHITE);
	}
}
