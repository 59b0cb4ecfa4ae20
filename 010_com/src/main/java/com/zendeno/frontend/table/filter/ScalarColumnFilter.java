/*
 * Numeric row filter for a scalar column, built from ScalarFilterSettings. Once bind has resolved
 * the column's attribute key against the row schema, matches takes the row's quantity, turns it
 * into a number through the column's toNumber and passes it to matchesNumber. Calling matches
 * before bind leaves the accessor null.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.core.data.rows.ColumnAccessor;
import com.zendeno.core.data.rows.schema.RowSchema;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.columns.filters.basic.ScalarFilter;
import com.zendeno.frontend.ui.table.columns.filters.basic.ScalarFilterSettings;
import com.zendeno.frontend.views.events.table.RowDataFilter;
import com.zendeno.frontend.views.events.table.column.ScalarColumn;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class ScalarColumnFilter extends ScalarFilter<IItem> implements RowDataFilter {
  private ColumnAccessor<IQuantity> accessor;
  
  public ScalarColumnFilter(ScalarColumn column, ScalarFilterSettings filterDef) {
    super(column, filterDef);
  }
  
  public ScalarColumn getColumn() {
    return (ScalarColumn)super.getColumnDefinition();
  }
  
  @Override
  public void bind(RowSchema externalColumns) {
    this.accessor = ColumnAccessor.create(getColumn().getAccessorKey(), externalColumns.getColumns());
  }
  
  @Override
  public boolean matches(Object[] data) {
    IQuantity quantity = this.accessor.get(data);
    // A missing quantity rejects the row before any conversion, so toNumber never sees null.
    if (quantity != null)
      return matchesNumber(getColumn().toNumber(quantity)); 
    return false;
  }
  
  @Override
  public ColumnDefinition getColumnDefinition() {
    return getColumn();
  }
}
