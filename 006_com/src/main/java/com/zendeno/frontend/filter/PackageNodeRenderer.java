/*
 * Draws each PackageNode with its name and a bold class count taken from getText3, plus the
 * package icon.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTree;

public class PackageNodeRenderer extends HighlightTreeCellRenderer {
	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded,
										boolean leaf, int row, boolean hasFocus) {
		// The renderer is reused for every row, so style ranges left by the previous row are
		// cleared first.
		clearStyleRanges();
		PackageNode node = (PackageNode)value;
		StyledLabelBuilder.setStyledText(this, node.getText3());
		setIcon(node.getLeafIcon());
	}
}
