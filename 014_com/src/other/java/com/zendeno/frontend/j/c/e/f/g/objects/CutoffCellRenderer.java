/*
 * Renders cutoff status nodes: the node's user-object string is drawn as a styled label, and the
 * cutoff icon is set.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heapwalker2.StatusNode;

import javax.swing.Icon;
import javax.swing.JTree;

public class CutoffCellRenderer extends StyledTreeCellRenderer
{
	public static final Icon ICON = IconLoader.load("cutoff_16.png");

	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// Style ranges from the previously rendered cell are cleared before this node's text is
		// applied.
		clearStyleRanges();
		// The value must be a StatusNode whose user object is a String, or the casts throw.
		StatusNode node = (StatusNode) value;
		StyledLabelUtil.renderForNode(this, (String) node.getUserObject(), node);
		setIcon(ICON);
	}
}
