/*
 * Text filter created by AbstractTextColumn for its own column. After bind resolves the column's
 * attribute key against the row schema, matches turns the row's value into the column's display
 * text and tests it against the filter pattern.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.text.SearchOptions;
import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.ColumnTextFilter;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.table.column.AbstractTextColumn;

import org.openjdk.jmc.common.item.IItem;

public class TextColumnFilter<T> extends ColumnTextFilter<IItem> implements RowDataFilter {
  private ColumnAccessor<?> accessor;
  
  public TextColumnFilter(AbstractTextColumn<T> column, String filterValue, SearchOptions ssnSearchOptions) {
    super(column, filterValue, ssnSearchOptions);
  }
  
  public AbstractTextColumn<T> getColumn() {
    return (AbstractTextColumn<T>)super.getColumnDefinition();
  }
  
  @Override
  public void bind(RowSchema externalColumns) {
    this.accessor = ColumnAccessor.create(getColumn().getAccessorKey(), externalColumns.getColumns());
  }
  
  @Override
  public boolean matches(Object[] data) {
    return matchesText(getCellText(data));
  }
  
  private String getCellText(Object[] data) {
    AbstractTextColumn column = getColumn();
    // The value is cast to the column's value class and shown through getDisplayText, so renderer
    // formatting applies. Unlike the keyed filter, a null cell is tested as empty text instead of
    // failing outright.
    Object value = column.getValueClass().cast(this.accessor.get(data));
    if (value != null)
      return column.getDisplayText(value); 
    return "";
  }
  
  @Override
  public ColumnDefinition getColumnDefinition() {
    return getColumn();
  }
}
