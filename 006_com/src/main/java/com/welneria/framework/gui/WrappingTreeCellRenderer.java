package com.welneria.framework.gui;

import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Dimension;

/**
 * Styled tree cell renderer whose text can wrap onto several lines. A subclass turns wrapping on
 * with isTextWrapped and gives the width a row may take with getRowWidth; the label then breaks
 * its text at that width and grows in height.
 */
public class WrappingTreeCellRenderer extends StyledTreeCellRenderer {

	/**
	 * False here, so the text stays on one line.
	 */
	public boolean isTextWrapped() {
		return false;
	}

	/**
	 * The width available to the row being rendered; 0 or less means no fixed width.
	 */
	public int getRowWidth() {
		return 0;
	}

	@Override
	public Dimension getPreferredSize() {
		// The row width is read here rather than when the component is configured, because
		// subclasses work it out for each row while they configure the component.
		int rowWidth = getRowWidth();
		boolean wrapped = isTextWrapped() && rowWidth > 0;
		setLineWrap(wrapped);
		setPreferredWidth(wrapped ? rowWidth : 0);
		return super.getPreferredSize();
	}
}
