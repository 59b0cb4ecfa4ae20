/*
 * Editable column that shows each ViewItem's value formatted by its open type. It highlights
 * values that OpenValueFormatter flags and marks editable items with an edit icon.
 */
package com.zendeno.frontend.value.columns;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.sections.mbean.views.value.ViewItem;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.jmx.OpenValueFormatter;

import javax.management.openmbean.OpenType;
import javax.swing.Icon;
import javax.swing.JTable;

public class ValueColumn extends BaseColumn {
    private static final Icon editIcon = DialogUtil.getIcon("mbean_edit_16.png");

    public ValueColumn() {
        super(Messages.getString("value.column"));
    }

    @Override
    public Object getValue(ViewItem rowObject) {
        // The whole item is returned so the renderer can read its value, open type and
        // editability, not just a display string.
        return rowObject;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public boolean isCellEditable() {
        return true;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new Renderer();
    }

    @Override
    public int getPreferredWidth() {
        return 500;
    }


    private static class Renderer extends TableUtils.LabelCellRenderer {
        public Renderer() {
            super(2, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            ViewItem item = (ViewItem) value;
            // Returns before super is called, so nothing is set for a null cell.
            if (item == null) {
                return;
            }

            Object v = item.getValue();
            OpenType type = item.getOpenType();

            // The highlight color is applied only to unselected rows, leaving selection colors as
            // they are.
            if (!isSelected) {
                if (OpenValueFormatter.needsHighlight(v, type)) {
                    setOverriddenForeground(ThemeColors.HIGHLIGHT);
                }
            }

            // The formatted display value is passed in place of the item, and focus is always
            // passed as false.
            super.customizeStyledLabel(table, OpenValueFormatter.toDisplayValue(v, type),
                isSelected, false, row, column);

            // The icon is set on every call, cleared with null for non-editable items, because
            // Swing reuses one renderer component for many cells.
            setIcon2(item.isEditable() ? editIcon : null);
        }
    }

}
