/*
 * List cell renderer that clears earlier style ranges and shows each value's string as
 * styled-label text.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

public class StyledListCellRenderer2 extends StyledListCellRendererBase {
	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		clearStyleRanges();
		StyledLabelBuilder.setStyledText(this, value.toString());
	}
}
