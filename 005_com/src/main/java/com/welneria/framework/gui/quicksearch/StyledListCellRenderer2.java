/*
 * Parses each list item's toString as styled-text markup, replacing the default label styling.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

/**
 * Renders list items with "styled" text.
 */
public class StyledListCellRenderer2 extends StyledListCellRenderer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Clears ranges left by the previous item, since the label is reused.
		clearStyleRanges();
		StyledLabelBuilder.setStyledText(this, value.toString());
	}
}
