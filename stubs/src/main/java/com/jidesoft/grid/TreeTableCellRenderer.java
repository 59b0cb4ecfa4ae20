// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of the tree column of a {@link TreeTable}: asks the actual renderer for the cell and
 * puts its component into a {@link TreeExpandablePanel} that shows indentation and the handle.
 */
public class TreeTableCellRenderer implements TableCellRenderer {
    private TableCellRenderer actualCellRenderer;
    private TreeExpandablePanel panel;
    private JTable panelTable;

    public TreeTableCellRenderer() {
        this(new DefaultTableCellRenderer());
    }

    public TreeTableCellRenderer(TableCellRenderer actualCellRenderer) {
        this.actualCellRenderer = actualCellRenderer;
    }

    public TableCellRenderer getActualCellRenderer() {
        return actualCellRenderer;
    }

    public void setActualCellRenderer(TableCellRenderer actualCellRenderer) {
        this.actualCellRenderer = actualCellRenderer;
    }

    protected TreeExpandablePanel createTreeExpandablePanel(TreeTable table) {
        return new TreeExpandablePanel(table);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        TableCellRenderer actual = actualCellRenderer != null ? actualCellRenderer : new DefaultTableCellRenderer();
        Component c = actual.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!(table instanceof TreeTable)) {
            return c;
        }
        TreeTable treeTable = (TreeTable) table;
        if (panel == null || panelTable != table) {
            panel = createTreeExpandablePanel(treeTable);
            panelTable = table;
        }
        panel.setNode(treeTable.getRowAt(row), c);
        panel.setBackground(isSelected ? table.getSelectionBackground() : c.getBackground());
        panel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return panel;
    }
}
