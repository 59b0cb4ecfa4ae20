/*
 * A quick-search tree table bound to a SpanTreeTableModel, whose inner SortableTableModel supplies
 * the columns and the search columns. Setting the model installs the columns on this table. Rows
 * that can expand give no quick-search text, and the cell renderer draws the tree part through a
 * TreeTableExpandablePanel. Whether double clicks are enabled follows whether the owning view is
 * sortable.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.tree.table.TreeTableExpandablePanel;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TreeTableView extends QuickSearchTreeTable {
    private AbstractTreeTableView<?, ?> owner;

    public TreeTableView(SpanTreeTableModel model, AbstractTreeTableView<?, ?> owner) {
        this.owner = owner;
        setModel(model);
        // Column selection is pinned to the first column: any selection change that leaves another
        // column selected is reset to column 0.
        getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (getSelectedColumn() != 0) {
                getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
            }
        });
    }

    @Override
    public void setModel(TableModel tableModel) {
        super.setModel(tableModel);
        // Each time a SpanTreeTableModel is set, its data model rebuilds this table's column model
        // and header hints.
        if (tableModel instanceof SpanTreeTableModel) {
            SpanTreeTableModel spanTreeTableModel = (SpanTreeTableModel) tableModel;
            spanTreeTableModel.getDataModel().installTable(this);
        }
    }

    @Override
    protected SearchColumn[] getSearchColumns() {
        return ((SpanTreeTableModel) getModel()).getDataModel().getRendererSpecs();
    }

    protected TableCellRenderer createCellRenderer() {
        return new TreeTableCellRenderer() {
            protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
                return new TreeTableExpandablePanel(TreeTableView.this);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The focus flag is always passed as false, whatever the table reports.
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            }

        };
    }

    @Override
    protected String getRowText(Row row, SearchColumn searchColumn) {
        // Expandable rows yield null instead of their text.
        return ((SpanTreeTableModel) getModel()).isExpandable(row) ? null : super.getRowText(row, searchColumn);
    }

    @Override
    protected void handleMouseEvent(MouseEvent e) {
        // The double-click flag is refreshed from the owner on every double click, before the base
        // class handles the event, so a change in sortability applies from that click on.
        if (e.getClickCount() == 2) {
            setDoubleClickEnabled(owner.isSortable());
        }
        super.handleMouseEvent(e);
    }
}
