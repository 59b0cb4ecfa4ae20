/*
 * Column for duration attributes measured in microseconds, whose renderer is configured from the
 * view's stored column settings. initialize runs the parent setup first and then refresh, so the
 * renderer exists before settings are applied. refresh can be called again later to reapply
 * changed settings.
 */
package com.zendeno.frontend.table.column;

import com.zendeno.frontend.model.attributes.AttributeAccessor;
import com.zendeno.frontend.ui.table.DurationRenderer;
import com.zendeno.frontend.ui.table.columns.ColumnType;
import com.zendeno.frontend.table.rows.Refreshable;
import com.zendeno.frontend.views.events.table.EventTableContext;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class DurationColumn extends UnitColumn implements Refreshable {
  public DurationColumn(String columnName, AttributeAccessor accessor, EventTableContext node) {
    super(columnName, accessor, node);
  }
  
  @Override
  protected IUnit getUnit() {
    return UnitLookup.MICROSECOND;
  }
  
  @Override
  public ColumnType getType() {
    return ColumnType.DURATION;
  }
  
  public DurationRenderer getDurationRenderer() {
    // The parent renderer must be a DurationRenderer, otherwise this cast throws
    // ClassCastException.
    return (DurationRenderer)super.getRenderer();
  }
  
  @Override
  protected void initialize() {
    super.initialize();
    refresh();
  }
  
  @Override
  public void refresh() {
    getDurationRenderer().applySetting(getViewSettings().getColumnSetting(getViewId(), getColumnId()));
  }
  
  @Override
  public TableCellRenderer getRenderer() {
    return getDurationRenderer();
  }
}
