/*
 * Table model for usage records: a key name column followed by block count, block duration, wait
 * count and wait duration columns. Both the name column's header and the sort title come from the
 * name given at construction.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.model.UsageRecord;
import com.zendeno.frontend.monitor.usage.column.BlockCountColumn;
import com.zendeno.frontend.monitor.usage.column.BlockDurationColumn;
import com.zendeno.frontend.monitor.usage.column.NameColumn;
import com.zendeno.frontend.monitor.usage.column.WaitCountColumn;
import com.zendeno.frontend.monitor.usage.column.WaitDurationColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import java.util.List;

public class UsageTableView extends SortableTableModel2<UsageRecord>
{
	private String name;

	public UsageTableView(UsageView parent, String name)
	{
		super(parent);
		this.name = name;
		
		// isAutoInit is false, so initialization waits until here, after name is set, because
		// createColumns reads name.
		initialize();
	}

	public UsageView getTotalRowLabel()
	{
		return (UsageView) super.getView();
	}

	@Override
	protected boolean isAutoInit()
	{
		return false;
	}

	@Override
	protected void createColumns(List<ColumnBase<UsageRecord>> columns)
	{
		columns.add(new NameColumn(name).setKeyColumn(true));
		columns.add(new BlockCountColumn());
		columns.add(new BlockDurationColumn(getTotalRowLabel()));
		columns.add(new WaitCountColumn());
		columns.add(new WaitDurationColumn(getTotalRowLabel()));
	}

	@Override
	public void setRows(List<? extends UsageRecord> rows)
	{
		// Custom columns are reset before the new rows go in.
		resetCustomColumns();
		super.setRows(rows);
	}

	@Override
	public String getSortTitle()
	{
		// name is lower-cased first, so capitalize works on an all-lowercase string.
		return ListUtil.capitalize(name.toLowerCase());
	}

	@Override
	public NestedTableHost getView()
	{
		return getTotalRowLabel();
	}
}
