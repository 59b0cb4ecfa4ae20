/*
 * Tree table model for the attributes view. It adds a name column and a hidden value column after
 * the superclass columns and reports itself as a tree. Its filter table, filter source and nested
 * table host all resolve to the owning ValueView.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.table.filter.FilterTable;
import com.zendeno.frontend.table.filter.FilterTableBase;
import com.zendeno.frontend.mbean.view.MBeanTableView;
import com.zendeno.frontend.value.columns.NameColumn;
import com.zendeno.frontend.value.columns.ValueColumn;

import java.util.List;

public class AttributesTreeTable extends MBeanTableView<ViewItem> {
	public AttributesTreeTable(ValueView view) {
		super(view);
	}

	public ValueView getAttributesView() {
		return (ValueView) super.getFilterTable();
	}

	@Override
	protected void addColumns(List<ColumnBase<ViewItem>> columnBases) {
		super.addColumns(columnBases);
		columnBases.add(new NameColumn());
		// The value column is added hidden, so by default only the name column is shown after the
		// superclass columns.
		columnBases.add(new ValueColumn().setHidden(true));
	}

	@Override
	protected boolean isTreeTable() {
		return true;
	}

	@Override
	public FilterTable getFilterTable() {
		return getAttributesView();
	}

	@Override
	public FilterTableBase getFilterSource() {
		return getAttributesView();
	}

	@Override
	public NestedTableHost getTableHost() {
		return getAttributesView();
	}
}
