/*
 * Draws a RemovedNode list entry as an icon, the node's label, and its mode label in grey
 * brackets.
 */
package com.zendeno.frontend.noderemoval;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.Icon;
import javax.swing.JList;

public class RemovedNodeRenderer extends StyledListRenderer
{
	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// One component paints every cell, so style ranges left from the previous cell are cleared
		// first.
		clearStyleRanges();

		RemovedNode removedNode = (RemovedNode) value;
		CallTreeNode node = removedNode.getNode();
		setIcon(iconFor(node, removedNode));
		String mode = removedNode.getMode().getLabel(node.getTreeContext().getUnit());
		// The node text is escaped so its characters are not parsed as style markup; the appended
		// braces give the mode label a grey foreground.
		StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(removedNode.toString()) + " {[" + mode + "]:f:(128,128,128)}");
	}

	private Icon iconFor(CallTreeNode node, RemovedNode removedNode)
	{
		ThreadRef level = removedNode.getLevel();
		if (level == null)
			return node.getIcon();
		else
			return iconForLevel(node, level);
	}

	/**
	 * METHOD keeps the node's own icon, while CLASS and PACKAGE use the shared class and package
	 * icons; a null level is handled before this call.
	 */
	private Icon iconForLevel(CallTreeNode node, ThreadRef level)
	{
		switch (level)
		{
			case METHOD:
				return node.getIcon();
			case CLASS:
				return NodeIcons.classIcon;
			case PACKAGE:
				return NodeIcons.packageIcon;
		}
		throw new IllegalStateException(level.name());
	}
}
