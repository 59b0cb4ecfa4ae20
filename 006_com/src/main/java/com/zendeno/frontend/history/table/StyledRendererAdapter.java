/*
 * Lets a StyledTableCellRenderer serve as a quick-search renderer: the wrapped renderer computes
 * text, style ranges and icon, and this label copies them.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class StyledRendererAdapter extends SearchCellRenderer {
    private StyledTableCellRenderer source;

    public StyledRendererAdapter(StyledTableCellRenderer source) {
        super();
        this.source = source;
        // Alignment, text position and gap are copied once here, so later changes to the source
        // don't reach this label.
        setIconTextGap(source.getIconTextGap());
        setHorizontalAlignment(source.getHorizontalAlignment());
        setVerticalAlignment(source.getVerticalAlignment());
        setHorizontalTextPosition(source.getHorizontalTextPosition());
        setVerticalTextPosition(source.getVerticalTextPosition());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus, int row, int col) {
        // The source must render first so that customizeStyledLabel, called from the superclass
        // render, copies this cell's values and not the previous one's.
        source.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, col);
        return super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, col);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object o, boolean selected, boolean hasFocus, int row, int column) {
        // Clears the ranges first so styles left from the previous cell don't mix with the new
        // ones.
        clearStyleRanges();
        setText(source.getText());
        setStyleRanges(source.getStyleRanges());
        setIcon(source.getIcon());
    }
}
