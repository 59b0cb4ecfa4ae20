/*
 * Renders property-table cells so that ValueProperty rows look like category headers: bold text in
 * the table's disabled foreground color, on the margin background. Other rows use the inherited
 * rendering. The header renderer, the saved default background and the bold font are created
 * together on the first ValueProperty row and then reused. The shared _cellRenderer background is
 * changed on every call, so each non-header call sets it back to the saved value.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TreeTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CategoryCellRenderer extends PropertyTableCellRenderer {

    private DefaultTableCellRenderer categoryRenderer;
    private Color defaultBackground;
    private Font boldFont;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        PropertyTableModel propertyTableModel = (PropertyTableModel)table.getModel();
        Property property = propertyTableModel.getPropertyAt(row);
        // ValueProperty rows are treated as headers here, and the inherited rendering is called
        // with selection turned off for them.
        boolean category = property instanceof ValueProperty;
        Component component = super.getTableCellRendererComponent(table, value, isSelected && !category, false, row, column);
        if (category) {
            // This runs once. It captures _cellRenderer's background before any header call has
            // replaced it with the margin color.
            if (categoryRenderer == null) {
                categoryRenderer = new DefaultTableCellRenderer();
                defaultBackground = _cellRenderer.getBackground();
                boldFont = table.getFont().deriveFont(Font.BOLD);
            }
            component = categoryRenderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            categoryRenderer.setFont(boldFont);
            categoryRenderer.setForeground(((TreeTable)table).getDisabledForeground());
            // use the margin background for the whole row
            categoryRenderer.setBackground(_cellRenderer.getMarginBackground());
            _cellRenderer.setBackground(_cellRenderer.getMarginBackground());
            // The wrapper _cellRenderer is returned with categoryRenderer as its inner renderer,
            // so the header is drawn through the same wrapper as ordinary cells.
            _cellRenderer.setActualRenderer(categoryRenderer);
            return _cellRenderer;
        } else {
            // This restores the background saved on the first header render, undoing the margin
            // color a previous header row left on the shared wrapper.
            _cellRenderer.setBackground(defaultBackground);
            return component;
        }
    }

}
