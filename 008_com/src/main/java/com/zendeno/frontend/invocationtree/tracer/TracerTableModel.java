package com.zendeno.frontend.invocationtree.tracer;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.common.ui.TableModelBase;

/**
 * Column layout of the tracer table, grouped by time, summary, calls and count.
 */
public class TracerTableModel extends TableModelBase {
  private CpuThreadPanel view;

  public TracerTableModel(CpuThreadPanel view) {
    this.view = view;
    // Columns are defined here, so the view must already be stored when initColumns() runs.
    initColumns();
  }

  @Override
  protected void defineColumns(MenuBuilder m) {
    // Summary columns are taken from the view's tracer data when the table is built.
    TracerData data = view.getTracerData();
    m.addColumn(view.getStartLabel(), MenuBuilder.GROUP_TIME);
    m.addColumn(view.getEndLabel(), MenuBuilder.GROUP_TIME);
    m.addSeparator(MenuBuilder.GROUP_SUMMARY);

    m.addColumn(data.getMinTime(), MenuBuilder.GROUP_SUMMARY);
    m.addColumn(data.getMaxTime(), MenuBuilder.GROUP_SUMMARY);
    m.addSeparator(MenuBuilder.GROUP_SUMMARY);

    m.addColumn(data.getAverageTime(), MenuBuilder.GROUP_SUMMARY);
    m.addColumn(data.getTotalTime(), MenuBuilder.GROUP_SUMMARY);
    m.addSeparator(MenuBuilder.GROUP_SUMMARY);

    m.addColumn(view.getCountLabel(), MenuBuilder.GROUP_CALLS);
    m.addSeparator(MenuBuilder.GROUP_CALLS);

    m.addColumn(view.getTraceCountLabel(), MenuBuilder.GROUP_CALLS);
    m.addSeparator(MenuBuilder.GROUP_CALLS);

    m.addColumn(view.getSession().getTraceSettings(), MenuBuilder.GROUP_COUNT);
  }
}
