/*
 * Defines the attribute table's "Value" column, with a preferred width of 500. Each cell receives
 * the whole AttributeRow and renders it through a styled renderer. The renderer shows the raw
 * value converted by OpenValues. In unselected rows it colours values with special display in the
 * highlight colour, and it adds an edit icon for editable attributes.
 */
package com.zendeno.frontend.mbean.attribute.column;

import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.StyledRenderers;
import com.welneria.framework.gui.renderer.CellRendererBase;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.ui.view.table.ColumnType;
import com.zendeno.frontend.views.jmx.mbean.attribute.AttributeRow;
import com.zendeno.openmbean.OpenValues;

import javax.management.openmbean.OpenType;
import javax.swing.Icon;
import javax.swing.JTable;

public class ValueColumn extends AttributeColumn {

    private static final Icon editIcon = Dialogs.loadIcon("mbean_edit_16.png");

    public ValueColumn() {
        super("Value");
    }

    @Override
    public Object getValue(AttributeRow attributeRow) {
        // Returns the row itself rather than a value, so the renderer can reach the raw value, the
        // open type and editability.
        return attributeRow;
    }

    @Override
    protected ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRendererBase createRenderer() {
        return new ValueCellRenderer();
    }

    @Override
    protected int getPreferredWidth() {
        return 500;
    }

    private static class ValueCellRenderer extends StyledRenderers.StyledCellRenderer {

        public ValueCellRenderer() {
            super(2, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            AttributeRow attributeRow = (AttributeRow) value;
            // A null row returns without customising the label.
            if (attributeRow == null)
                return;

            Object rawValue = attributeRow.getRawValue();
            OpenType openType = attributeRow.getOpenType();

            // Foreground is set only for unselected rows; ordinary values reset it to the table's
            // foreground, because a Swing renderer is reused across cells.
            if (!selected) {
                if (OpenValues.hasSpecialDisplay(rawValue, openType)) {
                    setForeground(SizeConstants.HIGHLIGHT_COLOR);
                } else {
                    setForeground(table.getForeground());
                }
            }

            value = OpenValues.toDisplayValue(rawValue, openType);
            // The base renderer is always told the cell has no focus.
            super.customizeStyledLabel(table, value, selected, false, row, column);
            // The icon is cleared for read-only rows so that it does not carry over from a
            // previously rendered editable cell.
            setCellIcon(attributeRow.isEditable() ? editIcon : null);
        }

    }

}
