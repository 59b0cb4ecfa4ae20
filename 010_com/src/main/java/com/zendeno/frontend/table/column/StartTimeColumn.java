/*
 * Column for the start time of each event, with a fixed ID, a localized title and a millisecond
 * time renderer tied to the table's time origin. Cells and sorting use different reads of the same
 * start-time attribute. extractValue returns the display value, while extractComparable returns
 * the sort value, so the shown text and the order are derived separately. It sorts ascending by
 * default.
 */
package com.zendeno.frontend.table.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.table.TimeDisplay;
import com.zendeno.frontend.ui.table.columns.ColumnType;
import com.zendeno.frontend.table.rows.SortOrder;
import com.zendeno.frontend.views.renderers.TimeCellRenderer;
import com.zendeno.frontend.views.events.table.EventTableContext;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

public class StartTimeColumn extends EventColumn {
  /**
   * Matches the literal returned by getColumnId, so code can refer to this column's ID without an
   * instance.
   */
  public static final String COLUMN_ID = "startTime";
  
  public StartTimeColumn(EventTableContext node) {
    super(FrontendMessages.getMessage("start.time.column"), node);
  }
  
  public Object getStartTime(IItem eventItem) {
    return getDisplayValue(eventItem, JfrAttributes.START_TIME);
  }
  
  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }
  
  protected Object getStartTimeValue(IItem eventItem) {
    return getSortValue(eventItem, JfrAttributes.START_TIME);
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
  public String getColumnId() {
    return "startTime";
  }
  
  @Override
  protected Object extractComparable(Object obj) {
    return getStartTimeValue((IItem)obj);
  }
  
  @Override
  public Object extractValue(Object obj) {
    return getStartTime((IItem)obj);
  }
}
