/*
 * Tree table for hierarchical results that takes its columns and numeric renderers from the
 * ResultTableModel wrapped in a TreeTableModelAdapter. Installing an adapter as the model rebuilds
 * the TableColumns right away, and the renderer and display-text hooks also cast the model to an
 * adapter. The owning panel decides whether double-click is enabled, and this is checked again on
 * each double click.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.grid.tree.TreeTableExpandablePanel;
import com.welneria.framework.gui.table.BaseTreeTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ResultTreeTable extends BaseTreeTable {

    private AbstractTreeTablePanel<?,?,?> owner;

    public ResultTreeTable(AbstractTreeTablePanel<?,?,?> owner) {
        this.owner = owner;
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model);
        // Other model types keep whatever columns the base class set up.
        if (model instanceof TreeTableModelAdapter) {
            ((TreeTableModelAdapter)model).getModel().setupColumns(this);
        }
    }

    @Override
    protected BaseTreeTable.RendererColumn[] getRendererColumns() {
        return ((TreeTableModelAdapter)getModel()).getModel().getRowRenderers();
    }

    @SuppressWarnings("rawtypes")
    protected TableCellRenderer createCellRenderer() {
        // Expansion panels are bound to this table, and cells are always painted as if unfocused.
        return new TreeTableCellRenderer() {
            protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
                return new TreeTableExpandablePanel(ResultTreeTable.this);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            }

        };
    }

    @Override
    protected String getDisplayText(Row row, BaseTreeTable.RendererColumn column) {
        // Rows the adapter reports as selectable get null display text; others fall back to the
        // base text.
        return ((TreeTableModelAdapter)getModel()).canSelectRow(row) ? null : super.getDisplayText(row, column);
    }

    @Override
    protected boolean isHierarchical() {
        return true;
    }

    @Override
    protected void handleMouseEvent(MouseEvent e) {
        // Reads the panel's selection flag again before the base class handles the second click,
        // so a change takes effect without reinstalling the table.
        if (e.getClickCount() == 2) {
            setDoubleClickEnabled(owner.isSelectionEnabled());
        }
        super.handleMouseEvent(e);
    }
}
