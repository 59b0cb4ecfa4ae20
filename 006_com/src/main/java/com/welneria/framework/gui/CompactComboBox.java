package com.welneria.framework.gui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * JComboBox variant with a minimum size equal to the preferred size.
 * 
 */
public class CompactComboBox extends JComboBox {

	public CompactComboBox(ComboBoxModel aModel) {
		super(aModel);
	}

	public CompactComboBox(Object[] items) {
		super(items);
	}

	public CompactComboBox(Vector items) {
		super(items);
	}

	public CompactComboBox() {
	}

	/**
	 * Keeps layouts from shrinking the box below its preferred size.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

}
