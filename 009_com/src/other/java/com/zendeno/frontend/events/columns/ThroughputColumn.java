/*
 * Column showing the throughput taken from a record's aggregate at the column's index, formatted
 * by a throughput renderer. On refresh, the renderer's format is reset from the events panel's
 * formats for the display unit of the probe view's context, so displayed values follow unit
 * changes.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.aggregate.EventAggregate;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.stacktrace.ThroughputRenderer;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.toplevel.probe.Messages;
import com.zendeno.frontend.events.views.EventsPanel;

import javax.swing.table.TableCellRenderer;

public class ThroughputColumn extends IndexedColumn implements RefreshableColumn {

  private final EventsPanel source;

  public ThroughputColumn(EventsPanel source, int stackIndex, String arg) {
    super(stackIndex, arg, Messages.getString("throughput.column"));
    this.source = source;
  }

  public Long getThroughput(EventRecord eventRecord) {
    return getTotalContribution(eventRecord);
  }

  @Override
  protected long getTotalContribution(EventRecord eventRecord) {
    EventAggregate structure = getStructure(eventRecord);
    return structure.getThroughput();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.THROUGHPUT;
  }

  public ThroughputRenderer getThroughputRenderer() {
    // The cast assumes the base renderer is a ThroughputRenderer. Any other type throws
    // ClassCastException here, which reaches getRenderer and refresh too.
    return (ThroughputRenderer)super.getRenderer();
  }

  @Override
  public void refresh() {
    getThroughputRenderer().setFormat(source.getFormats().getThroughputFormat(source.getProbeView().getContext().getDisplayUnit()));
  }

  @Override
  public TableCellRenderer getRenderer() {
    return getThroughputRenderer();
  }

  @Override
  public Object getValue(Object row) {
    // Rows are cast to EventRecord before the throughput is read.
    return getThroughput((EventRecord)row);
  }
}
