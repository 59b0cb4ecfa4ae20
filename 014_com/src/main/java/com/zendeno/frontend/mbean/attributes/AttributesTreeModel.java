/*
 * Tree table model for the attributes panel, whose rows are AttributeNode objects. convertRow only
 * casts each incoming row, so any other row type fails with ClassCastException. After the base
 * columns it adds a name column and a filterable value column, each registered as a filter. It
 * reports the owning panel as both its tree table and its owner.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.mbean.attribute.column.NameColumn;
import com.zendeno.frontend.mbean.attribute.column.ValueColumn;
import com.zendeno.frontend.table.FilterableTreeModel2;
import com.zendeno.frontend.table.SettingsTreeTableView;
import com.zendeno.frontend.table.TableView;

import java.util.List;

public class AttributesTreeModel extends FilterableTreeModel2
{
	public AttributesTreeModel(MBeanAttributesPanel treeTable) {
		super(treeTable);
	}

	public MBeanAttributesPanel getPanel() {
		return (MBeanAttributesPanel) super.getTreeTable();
	}

	protected AttributeNode toNode(Object object) {
		return (AttributeNode) object;
	}

	@Override
	protected void defineColumns(List columns)
	{
		super.defineColumns(columns);
		columns.add(addFilter(new NameColumn()));
		columns.add(addFilter(new ValueColumn().setFilterable(true)));
	}

	@Override
	protected boolean usesTreeTable() {
		return true;
	}

	@Override
	public SettingsTreeTableView getTreeTable()
	{
		return getPanel();
	}

	@Override
	public TableView getOwner()
	{
		return getPanel();
	}

	@Override
	protected Object convertRow(Object row) {
		return toNode(row);
	}
}
