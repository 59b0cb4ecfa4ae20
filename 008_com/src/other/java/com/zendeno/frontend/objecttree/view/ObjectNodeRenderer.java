/*
 * Renders tree cells that hold string value nodes, rebuilding each styled label from the node's
 * string user object and always showing the cutoff icon.
 */
package com.zendeno.frontend.objecttree.view;

import com.sylanex.gui.widgets.StyledTextUtil;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.nodes.StringValueNode;

import javax.swing.Icon;
import javax.swing.JTree;

public class ObjectNodeRenderer extends StyledTreeCellRenderer
{
	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean leaf, boolean expanded, int row, boolean focus)
	{
		// The renderer is reused for every cell, so styles from the previous cell are cleared
		// first.
		clearStyleRanges();
		// Both casts require a StringValueNode holding a String; any other value throws
		// ClassCastException.
		StringValueNode node = (StringValueNode)value;
		String label = (String)node.getUserObject();
		StyledTextUtil.applyText(this, label, node);
		setIcon(CUTOFF_ICON);
	}

	public static final Icon CUTOFF_ICON = GuiHelper.loadIcon("cutoff_16.png");
}
