/*
 * Presents a JIDE styled renderer's output through a highlight renderer. It copies the wrapped
 * renderer's layout settings once, at construction, and copies its text, style ranges and icon for
 * each cell. The wrapped renderer renders every cell first, so its state matches the cell being
 * drawn.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Wraps a StyledTableCellRenderer so it can be used where a HighlightTableCellRenderer is needed.
 */
public class StyledCellRendererAdapter extends HighlightTableCellRenderer
{
    private StyledTableCellRenderer styledRenderer;

    public StyledCellRendererAdapter( StyledTableCellRenderer renderer )
    {
        styledRenderer = renderer;
        setIconTextGap( renderer.getIconTextGap() );
        setHorizontalAlignment( renderer.getHorizontalAlignment() );
        setVerticalAlignment( renderer.getVerticalAlignment() );
        setHorizontalTextPosition( renderer.getHorizontalTextPosition() );
        setVerticalTextPosition( renderer.getVerticalTextPosition() );
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        // Runs the wrapped renderer first so its text, styles and icon describe this cell before
        // customizeStyledLabel copies them.
        styledRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    }

    @Override
    protected void customizeStyledLabel( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        // Clears the old ranges so styles from the previous cell don't carry over.
        clearStyleRanges();
        setText( styledRenderer.getText() );
        setStyleRanges( styledRenderer.getStyleRanges() );
        setIcon( styledRenderer.getIcon() );
    }
}
