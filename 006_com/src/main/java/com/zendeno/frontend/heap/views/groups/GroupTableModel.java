/*
 * Column model for GroupList whose rows are HeapDumpSetEntry objects. They are shown in priority,
 * description, instance count and shallow size columns. populateColumns keeps references to the
 * description and size columns so setFilter can retitle them for each data set. Rows pass through
 * without filtering.
 */
package com.zendeno.frontend.heap.views.groups;

import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.i.c.b.b.columns.DescriptionColumn;
import com.zendeno.frontend.i.c.b.b.columns.InstanceCountColumn;
import com.zendeno.frontend.i.c.b.b.columns.PriorityColumn;
import com.zendeno.frontend.i.c.b.b.columns.ShallowSizeColumn;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnarTableModel;

import java.util.ArrayList;
import java.util.List;

public class GroupTableModel extends ColumnarTableModel
{
	/**
	 * Description column, retitled by setFilter; assigned in populateColumns.
	 */
	private Column groupTable;
	/**
	 * Size column whose title and human-readable formatting follow the current data set.
	 */
	private ShallowSizeColumn filterSelection;
	
	public GroupTableModel(GroupList list)
	{
		super(list);
	}
	
	protected HeapDumpSetEntry toRow(Object row)
	{
		return (HeapDumpSetEntry) row;
	}
	
	protected ArrayList filterRows(ArrayList rows)
	{
		// Returns the list unchanged, so every row is shown.
		return rows;
	}
	
	protected void populateColumns(List list)
	{
		super.populateColumns(list);
		// Only the priority column is marked searchable.
		list.add(new PriorityColumn().setSearchable(true));
		list.add(groupTable = new DescriptionColumn());
		list.add(new InstanceCountColumn());
		list.add(filterSelection = new ShallowSizeColumn());
	}
	
	public void setFilter(String name0, String name1, boolean bool)
	{
		this.groupTable.setName(name0);
		this.filterSelection.setName(name1);
		this.filterSelection.setHumanReadable(bool);
	}
	
	public HeapDumpSetEntry getRowAt(int index)
	{
		return (HeapDumpSetEntry) this.getRow(index);
	}
	
	protected Object unwrapValue(Object row)
	{
		return this.toRow(row);
	}
	
}
