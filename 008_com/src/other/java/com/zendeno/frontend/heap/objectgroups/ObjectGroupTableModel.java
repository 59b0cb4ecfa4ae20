/*
 * Table model for the groups of an inspection result. Rows are ObjectGroupRow objects passed
 * through unchanged and shown in priority, description, instance count and shallow size columns,
 * after any base columns.
 */
package com.zendeno.frontend.heap.objectgroups;

import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.heap.objectgroups.columns.DescriptionColumn;
import com.zendeno.frontend.heap.objectgroups.columns.InstanceCountColumn;
import com.zendeno.frontend.heap.objectgroups.columns.PriorityColumn;
import com.zendeno.frontend.heap.objectgroups.columns.ShallowSizeColumn;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.table.DataTableModel;

import java.util.ArrayList;
import java.util.List;

public class ObjectGroupTableModel extends DataTableModel<ObjectGroupRow> {

    private DataColumn<ObjectGroupRow> descriptionColumn;

    public ObjectGroupTableModel(ObjectGroupTablePanel panel) {
        super(panel);
    }

    @Override
    protected ObjectGroupRow getRowItem(Object o) {
        return (ObjectGroupRow) o;
    }

    @Override
    protected ArrayList<?> filterRows(ArrayList<?> rows) {
        // No filtering is done, so every row given is shown.
        return rows;
    }

    @Override
    protected void addColumns(List<DataColumn<ObjectGroupRow>> columns) {
        super.addColumns(columns);
        columns.add(new PriorityColumn().setVisible(true));
        // A reference is kept so that setDescriptionFilter can later change this column's header.
        columns.add(descriptionColumn = new DescriptionColumn());
        columns.add(new InstanceCountColumn());
        columns.add(new ShallowSizeColumn());
    }

    public void setDescriptionFilter(String filter) {
        // The filter text from an inspection result becomes the column header; addColumns must
        // have run first, or this field is null.
        descriptionColumn.setHeader(filter);
    }
}
