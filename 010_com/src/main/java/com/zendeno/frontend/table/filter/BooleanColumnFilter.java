/*
 * Row filter for a boolean attribute column. bind resolves the column's attribute key against the
 * row schema, and matches, which needs that binding first, compares the row's value with the value
 * chosen for the filter.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.BooleanFilter;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.views.events.table.column.AttributeColumn;

import org.openjdk.jmc.common.item.IItem;

public class BooleanColumnFilter extends BooleanFilter<IItem> implements RowDataFilter {
  private ColumnAccessor<?> accessor;
  
  public BooleanColumnFilter(AttributeColumn column, boolean matchValue) {
    super(column, matchValue);
  }
  
  public AttributeColumn getColumn() {
    return (AttributeColumn)super.getColumnDefinition();
  }
  
  @Override
  public void bind(RowSchema externalColumns) {
    this.accessor = ColumnAccessor.create(getColumn().getAccessorKey(), externalColumns.getColumns());
  }
  
  @Override
  public boolean matches(Object[] data) {
    // The cell must hold a Boolean or null, since any other type makes this cast throw
    // ClassCastException. A null value is passed on to matchesValue.
    return matchesValue((Boolean)this.accessor.get(data));
  }
  
  @Override
  public ColumnDefinition getColumnDefinition() {
    return getColumn();
  }
}
