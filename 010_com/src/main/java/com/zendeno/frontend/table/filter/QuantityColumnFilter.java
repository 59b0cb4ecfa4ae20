/*
 * Numeric row filter for a quantity column. bind resolves the column's attribute key against the
 * row schema and must run before matches. matches reads the row's quantity, converts it to a
 * number with the column's toNumber and tests it with matchesNumber.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.QuantityFilter;
import com.zendeno.frontend.ui.table.columns.filters.basic.QuantityFilterSettings;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.views.events.table.column.QuantityColumn;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class QuantityColumnFilter extends QuantityFilter<IItem> implements RowDataFilter {
  private ColumnAccessor<IQuantity> accessor;
  
  public QuantityColumnFilter(QuantityColumn column, QuantityFilterSettings filterDef) {
    super(column, filterDef);
  }
  
  public QuantityColumn getColumn() {
    return (QuantityColumn)super.getColumnDefinition();
  }
  
  @Override
  public void bind(RowSchema externalColumns) {
    this.accessor = ColumnAccessor.create(getColumn().getAccessorKey(), externalColumns.getColumns());
  }
  
  @Override
  public boolean matches(Object[] data) {
    IQuantity quantity = this.accessor.get(data);
    // Rows with no quantity for this attribute never match, whatever the filter settings are.
    if (quantity != null)
      return matchesNumber(getColumn().toNumber(quantity)); 
    return false;
  }
  
  @Override
  public ColumnDefinition getColumnDefinition() {
    return getColumn();
  }
}
