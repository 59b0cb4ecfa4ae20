/*
 * Tree table that keeps the column selection pinned to column 0: whenever the column selection
 * moves elsewhere it is reset, so selection acts row-wise. Replacing the tree model also makes
 * that model's source table model rebuild this table's columns.
 */
package com.zendeno.frontend.table;

import com.lordelix.ColumnTreeModel;
import com.lordelix.TreeTable2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SingleColumnTable extends TreeTable2
{
    public SingleColumnTable(ColumnTreeModel treeModel)
    {
        super(treeModel);
        getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent)
            {
                if (getSelectedColumn() != 0)
                    getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
            }
        });
    }

    public void setTreeModel(ColumnTreeModel treeModel)
    {
        super.setTreeModel(treeModel);
        ((TreeTableModel)treeModel).getSourceModel().configureColumns(this);
    }
}
