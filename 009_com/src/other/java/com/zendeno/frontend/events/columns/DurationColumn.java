/*
 * Column showing the total duration taken from a record's aggregate at the column's index,
 * formatted by a duration renderer. On refresh, the renderer's format is reset from the events
 * panel's formats for the display unit of the probe view's context, so the column follows unit
 * changes.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.aggregate.EventAggregate;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.stacktrace.DurationRenderer;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.events.views.EventsPanel;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends IndexedColumn implements RefreshableColumn {

  private final EventsPanel source;

  public DurationColumn(EventsPanel source, int stackIndex, String arg) {
    super(stackIndex, arg, Messages.getString("duration.column"));
    this.source = source;
  }

  public Long getDuration(EventRecord eventRecord) {
    return getTotalContribution(eventRecord);
  }

  @Override
  protected long getTotalContribution(EventRecord eventRecord) {
    EventAggregate structure = getStructure(eventRecord);
    return structure.getDuration();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DURATION;
  }

  public DurationRenderer getDurationRenderer() {
    // The cast assumes the base renderer is a DurationRenderer. Any other type throws
    // ClassCastException here, which reaches getRenderer and refresh as well.
    return (DurationRenderer)super.getRenderer();
  }

  @Override
  public void refresh() {
    getDurationRenderer().setFormat(source.getFormats().getDurationFormat(source.getProbeView().getContext().getDisplayUnit()));
  }

  @Override
  public TableCellRenderer getRenderer() {
    return getDurationRenderer();
  }

  @Override
  public Object getValue(Object row) {
    // Rows are cast to EventRecord before the duration is read.
    return getDuration((EventRecord)row);
  }
}
