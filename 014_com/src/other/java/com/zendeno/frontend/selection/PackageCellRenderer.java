package com.zendeno.frontend.selection;

import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTree;

/**
 * Cell renderer for package trees. Displays the styled text and icon of the package node.
 */
public class PackageCellRenderer extends BaseTreeRenderer {
	@Override
	protected void customizeStyledLabel(JTree jTree, Object value, boolean selected, boolean expanded,
										boolean leaf, int row, boolean focused) {
		// Old style ranges are cleared before each cell is rendered, because the renderer instance
		// is reused across cells.
		clearStyleRanges();
		PackageNode node = (PackageNode) value;
		StyledLabelBuilder.setStyledText(this, node.getText());
		setIcon(node.getLeafIcon());
	}
}
