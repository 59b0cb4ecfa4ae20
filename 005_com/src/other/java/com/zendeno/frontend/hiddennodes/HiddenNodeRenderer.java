/*
 * Renders a HiddenNodeFilter as its node's icon and the node's own label.
 */
package com.zendeno.frontend.hiddennodes;

import com.welneria.framework.gui.quicksearch.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.JList;

public class HiddenNodeRenderer extends StyledListRenderer
{
	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// One component paints every cell, so leftover style ranges are cleared first.
		clearStyleRanges();

		HiddenNodeFilter filter = (HiddenNodeFilter) value;
		CallTreeNode node = filter.getNode();

		setIcon(node.getIcon());
		StyledLabelBuilder.setStyledText(this, node.buildLabel());
	}
}
