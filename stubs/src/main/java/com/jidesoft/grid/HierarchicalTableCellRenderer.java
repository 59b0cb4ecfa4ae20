// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Renderer of the first column of a categorized table: the cell inside a {@link MarginExpandablePanel}. */
public class HierarchicalTableCellRenderer implements TableCellRenderer {
    protected MarginExpandablePanel _cellRenderer;
    private JTable rendererTable;
    private final TableCellRenderer actualRenderer;

    public HierarchicalTableCellRenderer() {
        this(new DefaultTableCellRenderer());
    }

    public HierarchicalTableCellRenderer(TableCellRenderer actualRenderer) {
        this.actualRenderer = actualRenderer;
    }

    protected MarginExpandablePanel createMarginExpandablePanel(CategorizedTable table) {
        return new MarginExpandablePanel(table);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component c = actualRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!(table instanceof CategorizedTable)) {
            return c;
        }
        if (_cellRenderer == null || rendererTable != table) {
            _cellRenderer = createMarginExpandablePanel((CategorizedTable) table);
            rendererTable = table;
        }
        Row node = table instanceof TreeTable ? ((TreeTable) table).getRowAt(row) : null;
        int width = column >= 0 && column < table.getColumnCount() ? table.getColumnModel().getColumn(column).getWidth() : 0;
        _cellRenderer.setup(node, c, isSelected, hasFocus, width);
        _cellRenderer.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return _cellRenderer;
    }
}
