package com.welneria.framework.gui;

/**
 * Renders the entries of lists and combo boxes as labels with their text and a little space
 * around it; subclasses add icons.
 */
public class CellRenderer extends BasicListCellRenderer {
}
