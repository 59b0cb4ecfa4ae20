/*
 * Table column that shows the duration read from one statistics structure of each probe event,
 * drawn by a DurationRenderer. On refresh, the timer's scale calculator derives a duration scale
 * from the timeline's visible range and pushes it to the renderer, so cells are scaled to what is
 * on screen. getTableCellRenderer and getRenderer return the same object.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.table.DurationRenderer;
import com.zendeno.frontend.table.rows.Refreshable;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.controlobject.table.ControlObjectHeapWalker;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends ProbeColumn implements Refreshable
{
  private final ControlObjectHeapWalker timer;

  public DurationColumn( ControlObjectHeapWalker timer, int structureIndex, String structureLabel )
  {
    super( structureIndex, structureLabel, FrontendMessages.getString( "duration.column" ) );
    this.timer = timer;
  }

  public Long getDurationObject( ProbeEvent event )
  {
    return getDuration( event );
  }

  public long getDuration( ProbeEvent event )
  {
    return getStructure( event ).getDuration();
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.DURATION;
  }

  public DurationRenderer getRenderer()
  {
    // Casts the renderer held by the base class; if that renderer is not a DurationRenderer, this
    // throws ClassCastException, and refresh fails with it.
    return (DurationRenderer) super.getTableCellRenderer();
  }

  @Override
  public void refresh()
  {
    getRenderer().setScale( timer.getScaleCalculator().durationScale( timer.getView().getTimeline().getVisibleRange() ) );
  }

  @Override
  public long getLongValue( Object event )
  {
    return getDuration( (ProbeEvent) event );
  }

  @Override
  public TableCellRenderer getTableCellRenderer()
  {
    return getRenderer();
  }

  @Override
  public Object getValue( Object row )
  {
    return getDurationObject( (ProbeEvent) row );
  }
}
