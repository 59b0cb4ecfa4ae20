package com.welneria.framework.gui.quicksearch;

import com.jidesoft.tree.StyledTreeCellRenderer;

/**
 * Base of the styled tree cell renderers; subclasses set text, style ranges and icons per node.
 */
public class BaseTreeRenderer extends StyledTreeCellRenderer {
}
