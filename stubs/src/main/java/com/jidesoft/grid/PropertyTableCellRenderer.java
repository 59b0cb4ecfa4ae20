// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Font;
import javax.swing.JTable;

/** Renderer of the name column of a {@link PropertyTable}; category rows are bold. */
public class PropertyTableCellRenderer extends HierarchicalTableCellRenderer {
    public PropertyTableCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (table instanceof TreeTable) {
            Row r = ((TreeTable) table).getRowAt(row);
            Component actual = c instanceof RendererWrapper ? ((RendererWrapper) c).getActualRenderer() : c;
            if (actual != null && r instanceof Property && ((Property) r).isCategoryRow()) {
                actual.setFont(table.getFont().deriveFont(Font.BOLD));
            }
        }
        return c;
    }
}
