package com.welneria.framework.gui.grid.editing;

import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;

/**
 * Tree expandable panel that computes the indent of a node from its level.
 */
public class IndentedExpandablePanel extends TreeExpandablePanel {

	public IndentedExpandablePanel(TreeTable table) {
		super(table);
	}

	/**
	 * Indent is the table indent times the node level, plus 16 when root handles are shown; for
	 * example an indent of 10 at level 3 with handles gives 46.
	 */
	public int getNodeIndent() {
		int nodeIndent = ((TreeTable) _table).getIndent() * _node.getLevel();
		if (_showRootHandles) {
			nodeIndent += 16;
		}
		return nodeIndent;
	}
}
