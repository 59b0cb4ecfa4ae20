/*
 * Builds a white panel in which one button fills the centre of a BorderLayout, with a 3-pixel
 * horizontal strut on the west side as a left margin.
 */
package com.zendeno.frontend.heap.views;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonBarPanel extends JPanel {

	public ButtonBarPanel(JButton button) {
		super();
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		add(Box.createHorizontalStrut(3), BorderLayout.WEST);
		add(button, BorderLayout.CENTER);
	}
}
