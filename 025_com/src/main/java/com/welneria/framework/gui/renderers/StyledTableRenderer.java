package com.welneria.framework.gui.renderers;

import com.jidesoft.grid.StyledTableCellRenderer;

/**
 * Base of the table cell renderers that show styled text. Subclasses adjust the value or the
 * state in customizeStyledLabel before passing on to this class.
 */
public class StyledTableRenderer extends StyledTableCellRenderer {
}
