/*
 * Column for a time attribute shown at millisecond precision relative to the table's time origin.
 * It reports a custom column type, sorts ascending by default and asks for a preferred width of
 * 200. It hands cells the raw attribute value, so the time renderer rather than a string does the
 * formatting.
 */
package com.zendeno.frontend.table.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.frontend.ui.table.TimeDisplay;
import com.zendeno.frontend.ui.table.columns.ColumnType;
import com.zendeno.frontend.table.rows.SortOrder;
import com.zendeno.frontend.views.renderers.TimeCellRenderer;
import com.zendeno.frontend.views.events.table.EventTableContext;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class MillisColumn extends AttributeColumn {
  public MillisColumn(String columnName, IAccessorKey<?> accessor, EventTableContext node) {
    super(columnName, accessor, node);
  }
  
  public Object getMillisValue(IItem eventItem) {
    // The requested type is chosen per item by getValueType rather than fixed for the column.
    return getValue(eventItem, getValueType(eventItem));
  }
  
  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }
  
  @Override
  protected QuickSearchCellRenderer createRenderer() {
    return new TimeCellRenderer(getTimeOrigin(), true, false, true, true, TimeDisplay.Precision.MILLISECONDS);
  }
  
  @Override
  public SortOrder getSortKey() {
    return SortOrder.ASCENDING;
  }
  
  @Override
  protected int getPreferredWidth() {
    return 200;
  }
  
  @Override
  public Object extractValue(Object obj) {
    return getMillisValue((IItem)obj);
  }
}
