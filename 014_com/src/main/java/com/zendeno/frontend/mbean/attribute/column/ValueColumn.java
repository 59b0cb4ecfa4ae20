/*
 * Renders the Value column of the attribute table. The cell value is the whole AttributeNode, so
 * the renderer can read the raw value, its OpenType and whether it is editable. It shows the
 * display form of the value, greys out unsupported values on unselected rows, and adds an edit
 * icon to editable ones.
 */
package com.zendeno.frontend.mbean.attribute.column;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.mbean.OpenTypeValues;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.attributes.AttributeNode;
import com.zendeno.frontend.table.ColumnSortType;

import javax.management.openmbean.OpenType;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ValueColumn extends AttributeColumn {
    private class ValueRenderer extends TableSupport.StyledCellRenderer {
        public ValueRenderer() {
            super(SwingConstants.LEFT, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean focused, int row, int col) {
            // This cast works because getCellValue returns the node itself and not its value.
            AttributeNode node = (AttributeNode) value;
            // With a null node the method returns at once, so the label keeps whatever the base
            // renderer set.
            if (node == null) {
                return;
            }

            Object attributeValue = node.getValue();
            OpenType openType = node.getOpenType();

            // unsupported values are shown greyed out unless the row is selected
            if (!selected) {
                if (OpenTypeValues.isUnsupported(attributeValue, openType)) {
                    setForeground(SwingLafUtils.disabledForeground);
                } else {
                    // The foreground is reset on every call because the same renderer paints every
                    // row, so a grey left by an unsupported row must not carry over.
                    setForeground(table.getForeground());
                }
            }

            // The base renderer gets the display string, not the node, and focused is always
            // passed as false.
            super.customizeStyledLabel(table, OpenTypeValues.toDisplayValue(attributeValue, openType), selected, false, row, col);

            // The icon is set or cleared on every call for the same reason: one renderer is reused
            // for all rows.
            setTrailingIcon(node.isEditable() ? editIcon : null);
        }
    }

    private static final Icon editIcon = IconLoader.load("mbean_edit_16.png");

    public ValueColumn() {
        super("Value");
    }

    @Override
    public Object getCellValue(AttributeNode node) {
        return node;
    }

    @Override
    protected ColumnSortType getType() {
        // Sorting is CUSTOM because the cell value is an AttributeNode rather than a string or
        // number.
        return ColumnSortType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new ValueRenderer();
    }

    @Override
    protected int getDefaultWidth() {
        // The default width is 500, against 200 for the Name column.
        return 500;
    }
}
