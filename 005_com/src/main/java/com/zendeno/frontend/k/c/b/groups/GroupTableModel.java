/*
 * Defines the table model for a heap dump set collection's group rows. It builds four fixed
 * columns: priority, description, object count and shallow size. It then adds one object-list
 * column for each group column supplied through setGroupColumns, so that call must come before the
 * columns are created. setColumnValues later retitles the kept description and shallow size
 * columns, so it needs createColumns to have run first.
 */
package com.zendeno.frontend.k.c.b.groups;

import com.zendeno.core.snapshot.HeapDumpSetCollection.Column;
import com.zendeno.core.snapshot.HeapDumpSetCollection.Entry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.k.c.b.b.columns.AbstractColumn;
import com.zendeno.frontend.k.c.b.b.columns.DescriptionColumn;
import com.zendeno.frontend.k.c.b.b.columns.ObjectCountColumn;
import com.zendeno.frontend.k.c.b.b.columns.ObjectListColumn;
import com.zendeno.frontend.k.c.b.b.columns.PriorityColumn;
import com.zendeno.frontend.k.c.b.b.columns.ShallowSizeColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.ui.table.grid.SortableTableModel;

import java.util.List;

public class GroupTableModel extends SortableTableModel<Entry>
{
    /**
     * Kept so that setColumnValues can retitle the description column after creation; it is null
     * until createColumns runs.
     */
    private ColumnBase<Entry> firstColumn;
    private ShallowSizeColumn secondColumn;

    private List<Column> groups;

    public GroupTableModel(InspectionGroupTable table)
    {
        super(table);
    }

    protected void createColumns(List<ColumnBase<Entry>> result)
    {
        super.createColumns(result);
        result.add(new PriorityColumn().setDefaultSort(true));
        result.add(firstColumn = new DescriptionColumn());
        result.add(new ObjectCountColumn());
        result.add(secondColumn = new ShallowSizeColumn());
        // groups stays null until setGroupColumns is called, so a build before that holds only the
        // four fixed columns.
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                // Each group column receives its position in the list as its index; for example,
                // the third group column is built with index 2.
                result.add(createGroupColumn(groups.get(i), i));
            }
        }
    }

    private AbstractColumn createGroupColumn(Column column, int index)
    {
        ObjectListColumn result = new ObjectListColumn(column, index);
        result.setTitle(column.getName());
        result.setSortable(column.isSortable());
        return result;
    }

    public void setColumnValues(String forFirstColumn, String afterSecondColumn, boolean includeAll)
    {
        firstColumn.setTitle(forFirstColumn);
        secondColumn.setTitle(afterSecondColumn);
        // The includeAll flag decides whether the shallow size column can be sorted.
        secondColumn.setSortable(includeAll);
    }

    public void setGroupColumns(List<Column> groups)
    {
        this.groups = groups;
    }

    @Override
    public String getSortTitle()
    {
        return HeapWalkerMessages.getString("groups.column");
    }
}
