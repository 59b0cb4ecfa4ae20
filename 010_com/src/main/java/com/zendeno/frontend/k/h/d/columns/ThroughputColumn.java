/*
 * Table column that shows the throughput read from one statistics structure of each probe event,
 * drawn by a ThroughputRenderer. On refresh, the timer's scale calculator derives a throughput
 * scale from the timeline's visible range and pushes it to the renderer, so cells are scaled to
 * what is on screen. getTableCellRenderer and getRenderer return the same object.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.ThroughputRenderer;
import com.zendeno.frontend.table.rows.Refreshable;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.table.ControlObjectHeapWalker;

import javax.swing.table.TableCellRenderer;

public class ThroughputColumn extends ProbeColumn implements Refreshable
{
  private final ControlObjectHeapWalker timer;

  public ThroughputColumn( ControlObjectHeapWalker timer, int structureIndex, String structureLabel )
  {
    super( structureIndex, structureLabel, ProbeMessages.getString( "throughput.column" ) );
    this.timer = timer;
  }

  public Long getThroughputObject( ProbeEvent event )
  {
    return getThroughput( event );
  }

  public long getThroughput( ProbeEvent event )
  {
    return getStructure( event ).getThroughput();
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.THROUGHPUT;
  }

  public ThroughputRenderer getRenderer()
  {
    // Casts the renderer held by the base class; if that renderer is not a ThroughputRenderer,
    // this throws ClassCastException, and refresh fails with it.
    return (ThroughputRenderer) super.getTableCellRenderer();
  }

  @Override
  public void refresh()
  {
    getRenderer().setScale( timer.getScaleCalculator().throughputScale( timer.getView().getTimeline().getVisibleRange() ) );
  }

  @Override
  public long getLongValue( Object event )
  {
    return getThroughput( (ProbeEvent) event );
  }

  @Override
  public TableCellRenderer getTableCellRenderer()
  {
    return getRenderer();
  }

  @Override
  public Object getValue( Object event )
  {
    return getThroughputObject( (ProbeEvent) event );
  }
}
