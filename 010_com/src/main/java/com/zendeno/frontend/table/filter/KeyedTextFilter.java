/*
 * Text filter for a keyed value column that reads its cell through an attribute key supplied
 * separately from the column. bind resolves that key against the row schema and must run before
 * matches. matches formats the value with the column's formatValue and tests the result against
 * the filter text.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.text.SearchOptions;
import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.ColumnTextFilter;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.views.events.table.column.KeyedValueColumn;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class KeyedTextFilter<T> extends ColumnTextFilter<IItem> implements RowDataFilter {
  private ColumnAccessor<?> accessor;
  
  private IAccessorKey<?> key;
  
  public KeyedTextFilter(KeyedValueColumn<T> column, String filterValue, SearchOptions ssnSearchOptions, IAccessorKey<?> key) {
    super(column, filterValue, ssnSearchOptions);
    this.key = key;
  }
  
  public KeyedValueColumn<T> getColumn() {
    return (KeyedValueColumn<T>)super.getColumnDefinition();
  }
  
  @Override
  public void bind(RowSchema externalColumns) {
    this.accessor = ColumnAccessor.create(this.key, externalColumns.getColumns());
  }
  
  @Override
  public boolean matches(Object[] data) {
    KeyedValueColumn column = getColumn();
    // A value that is not of the column's value class makes cast throw ClassCastException. A null
    // value makes the row fail without reaching matchesText.
    Object value = column.getValueClass().cast(this.accessor.get(data));
    if (value != null)
      return matchesText(column.formatValue(value)); 
    return false;
  }
  
  @Override
  public ColumnDefinition getColumnDefinition() {
    return getColumn();
  }
}
