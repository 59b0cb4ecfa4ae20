/*
 * Catch-all text column that accepts any attribute value, formats it with toString and draws cells
 * with an ObjectCellRenderer.
 */
package com.zendeno.frontend.table.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.frontend.views.events.table.EventTableContext;

import org.openjdk.jmc.common.item.IAccessorKey;

public class ObjectColumn extends AbstractTextColumn<Object> {
  public ObjectColumn(String columnName, IAccessorKey<?> accessor, EventTableContext node) {
    super(columnName, accessor, node);
  }
  
  @Override
  public Class<Object> getValueClass() {
    return Object.class;
  }
  
  @Override
  public String formatValue(Object value) {
    // getText only calls this for non-null values, so no null check is made here.
    return value.toString();
  }
  
  @Override
  protected QuickSearchCellRenderer createRenderer() {
    return new ObjectCellRenderer();
  }
}
