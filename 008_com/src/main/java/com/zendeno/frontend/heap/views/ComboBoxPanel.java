/*
 * Wraps a combo box in a white BorderLayout panel with optional side components, then fixes its
 * size on macOS or whitens the combo background on GTK.
 */
package com.zendeno.frontend.heap.views;

import com.install4j.api.Util;
import com.welneria.framework.gui.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComboBoxPanel extends JPanel {
	public ComboBoxPanel(JComboBox comboBox) {
		this(comboBox, false);
	}

	public ComboBoxPanel(JComboBox comboBox, boolean hasLeftGap) {
		this(comboBox, hasLeftGap, null, null);
	}

	public ComboBoxPanel(JComboBox comboBox,
						 boolean hasLeftGap,
						 JComponent leftComponent,
						 JComponent rightComponent) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		// BorderLayout keeps one component per region, so a non-null leftComponent added below
		// replaces this 3-pixel strut in WEST.
		if (hasLeftGap)
			add(Box.createHorizontalStrut(3), BorderLayout.WEST);

		add(comboBox, BorderLayout.CENTER);
		if (leftComponent != null)
			add(leftComponent, BorderLayout.WEST);

		if (rightComponent != null)
			add(rightComponent, BorderLayout.EAST);
		
		// The size is frozen once, from the preferred size after all children are added: 120x22,
		// for example, becomes 122x24 as the minimum, maximum and preferred size.
		if (Util.isMacOS()) {
			Dimension preferredSize = getPreferredSize();
			preferredSize.height += 2;
			preferredSize.width += 2;
			setMaximumSize(preferredSize);
			setMinimumSize(preferredSize);
			setPreferredSize(preferredSize);
		} else {
			if (SwingUtils.isGtk()) {
				comboBox.setBackground(Color.WHITE);
			}
		}
	}
}
