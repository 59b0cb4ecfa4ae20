/*
 * Sizes the first column of a property table to fit its widest value and renders icons or text in
 * it. fitValueColumn installs IconOrTextRenderer on the column before computePreferredWidth
 * measures each non-category row through getCellRenderer. It then pins all four width settings to
 * that result. A static block registers a String renderer under valueDisplayContext whose
 * setEnabled does nothing.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PropertyValueColumn extends PropertyTableBase {

    /**
     * String cells reach the registered renderer only when they are rendered under this context.
     */
    public static final EditorContext valueDisplayContext = new EditorContext("valueDisplay");

    static {
        // string values in the value display context use a renderer that ignores setEnabled
        CellRendererManager.registerRenderer(String.class, new DefaultTableCellRenderer() {
            // Left empty so calls to disable the renderer have no effect on how it paints.
            @Override
            public void setEnabled(boolean newValue) {
            }
        }, valueDisplayContext);
    }

    /**
     * Index 0 of the column model, which is the first displayed column and not necessarily model
     * column 0.
     */
    private TableColumn getValueColumn() {
        return getColumnModel().getColumn(0);
    }

    public void fitValueColumn() {
        final TableColumn column = getValueColumn();
        // The renderer is set before measuring so the width is computed with the renderer that
        // will paint the column.
        column.setCellRenderer(new IconOrTextRenderer());
        int width = computePreferredWidth();
        column.setPreferredWidth(width);
        column.setWidth(width);
        // Setting min and max to the same value keeps the column from being resized by the user or
        // by table layout.
        column.setMinWidth(width);
        column.setMaxWidth(width);
    }

    private int computePreferredWidth() {
        int width = 0;
        final int rowCount = getModel().getRowCount();
        for (int row = 0; row < rowCount; row++) {
            final TableCellRenderer cellRenderer = getCellRenderer(row, 0);
            final Property value = (Property) getRowAt(row);
            // Category rows contribute nothing to the width.
            if (!value.isCategoryRow()) {
                Component comp =
                        cellRenderer.getTableCellRendererComponent(this, value.getValueAt(0), false, false, row, 0);
                width = Math.max(comp.getPreferredSize().width, width);
            }
        }

        // Adds 8 pixels of padding with a floor of 70. A widest value of 40 gives 70, one of 100
        // gives 108, and an empty table gives 70.
        return Math.max(width + 8, 70);
    }

    /**
     * Renders icon values centered and all other values as leading-aligned text.
     */
    public static class IconOrTextRenderer extends QuickSearchCellRenderer {
        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
            // The superclass may already have set text, so it is cleared here to leave only the
            // centered icon.
            if (value instanceof Icon) {
                setIcon((Icon) value);
                setText(null);
                setHorizontalAlignment(SwingConstants.CENTER);
            }
            else {
                setIcon(null);
                setHorizontalAlignment(SwingConstants.LEADING);
            }
        }
    }
}
