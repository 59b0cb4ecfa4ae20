/*
 * Sortable table model whose rows are HeapDumpSetCollection entries, with priority, description,
 * instance-count and shallow-size columns appended to the inherited ones. Rows pass through
 * unfiltered. setGroupDetails relabels the description and size columns for each data set.
 */
package com.zendeno.frontend.heap.groups;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.columns.model.DescriptionColumn;
import com.zendeno.frontend.columns.model.InstanceCountColumn;
import com.zendeno.frontend.columns.model.PriorityColumn;
import com.zendeno.frontend.columns.model.ShallowSizeColumn;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.ArrayList;
import java.util.List;

public class GroupTableModel extends SortableTableModel {

    /**
     * Both fields are kept so setGroupDetails can rename the columns; they are assigned in
     * defineColumns, which must run before setGroupDetails.
     */
    private ColumnDefinition<HeapDumpSetCollection.HeapDumpSetEntry> groupsPanel;
    private ShallowSizeColumn chronoPanel;

    public GroupTableModel(ObjectGroupsTable d) {
        super(d);
    }

    protected HeapDumpSetCollection.HeapDumpSetEntry castRow(Object data) {
        return (HeapDumpSetCollection.HeapDumpSetEntry) data;
    }

    @Override
    protected ArrayList filterRows(ArrayList data) {
        return data;
    }

    @Override
    protected void defineColumns(List columns) {
        super.defineColumns(columns);

        columns.add(new PriorityColumn().setSortable(true));
        columns.add(groupsPanel = new DescriptionColumn());
        columns.add(new InstanceCountColumn());
        columns.add(chronoPanel = new ShallowSizeColumn());
    }

    public void setGroupDetails(String instances, String size, boolean showInstances) {
        // The first argument names the description column, the second names the size column, and
        // the third sets the size column's formatting flag.
        groupsPanel.setName(instances);
        chronoPanel.setName(size);
        chronoPanel.setFormatSize(showInstances);
    }

    /**
     * Returns the row at the given index, cast to an entry.
     */
    public HeapDumpSetCollection.HeapDumpSetEntry sortActionName(int row) {
        return (HeapDumpSetCollection.HeapDumpSetEntry) getRow(row);
    }

    @Override
    protected Object toRowValue(Object row) {
        return castRow(row);
    }

}
