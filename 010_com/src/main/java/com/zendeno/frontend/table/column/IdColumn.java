/*
 * Derived column that reuses a text column's attribute key, value class and context, but renders
 * each value through a supplied ID function.
 */
package com.zendeno.frontend.table.column;

import com.zendeno.frontend.views.jfr.JfrMessages;

public class IdColumn<T> extends KeyedValueColumn<T> {
  private final IdTextProvider<T> idProvider;
  
  public IdColumn(AbstractTextColumn<T> baseColumn, IdTextProvider<T> idProvider) {
    super(JfrMessages.getString("0.id.column", new Object[] { baseColumn.getTitle() }), baseColumn
        .getAccessorKey(), baseColumn.getValueClass(), baseColumn.getContext());
    this.idProvider = idProvider;
  }
  
  @Override
  public String formatValue(T value) {
    // Null values become empty text, so the provider only receives non-null values.
    if (value == null)
      return ""; 
    return this.idProvider.getIdText(value);
  }
  
  @FunctionalInterface
  public static interface IdTextProvider<T> {
    String getIdText(T value);
  }
}
