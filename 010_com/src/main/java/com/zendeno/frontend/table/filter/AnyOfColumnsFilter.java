/*
 * Row filter that passes a row when the filter text matches the value of at least one of several
 * columns. bind must be called with the row schema before matches, because matches walks the
 * accessors that bind builds from each column's attribute key.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.text.SearchOptions;
import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.MultiColumnTextFilter;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.views.events.table.column.AttributeColumn;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openjdk.jmc.common.item.IItem;

public class AnyOfColumnsFilter extends MultiColumnTextFilter<IItem> implements RowDataFilter {
  private List<? extends ColumnAccessor<?>> accessors;
  
  public AnyOfColumnsFilter(List<ColumnDefinition<IItem>> columns, String filterString, SearchOptions ssnSearchOptions) {
    super(columns, filterString, ssnSearchOptions);
  }
  
  // One accessor per filtered column, all resolved against the same row layout
  @Override
  public void bind(RowSchema externalColumns) {
    // Every column must be an AttributeColumn, otherwise the cast throws ClassCastException.
    this
      .accessors = getColumns().stream().map(col -> ColumnAccessor.create(((AttributeColumn)col).getAccessorKey(), externalColumns.getColumns())).collect(Collectors.toList());
  }
  
  @Override
  public boolean matches(Object[] data) {
    for (ColumnAccessor<?> accessor : this.accessors) {
      // A null cell reaches matchesText as null rather than as empty text. The loop stops at the
      // first matching column, and with no columns the row never matches.
      String cellValue = Objects.toString(accessor.get(data), null);
      if (matchesText(cellValue))
        return true; 
    } 
    return false;
  }
}
