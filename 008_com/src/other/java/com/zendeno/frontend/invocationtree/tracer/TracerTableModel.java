/*
 * Table model for the CPU tracer that places the panel's start, end, count and trace-count labels,
 * the tracer's min, max, average and total time components and the session's trace settings in a
 * menu builder, in priority groups split by separators.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.common.ui.TableModelBase;

public class TracerTableModel extends TableModelBase {
  private CpuThreadPanel view;

  public TracerTableModel(CpuThreadPanel view) {
    this.view = view;
    // The view is stored before initColumns runs, so it is available to anything that call
    // triggers.
    initColumns();
  }

  @Override
  protected void defineColumns(MenuBuilder m) {
    TracerData data = view.getTracerData();
    // The offsets group the items: start and end at +88, the four time values at +86, trace
    // settings at +84, and the two counts at +82.
    m.addComponent(view.getStartLabel(), MenuBuilder.PRIORITY_NORMAL + 88);
    m.addComponent(view.getEndLabel(), MenuBuilder.PRIORITY_NORMAL + 88);
    m.addSeparator(MenuBuilder.PRIORITY_NORMAL + 86);

    m.addComponent(data.getMinTime(), MenuBuilder.PRIORITY_NORMAL + 86);
    m.addComponent(data.getMaxTime(), MenuBuilder.PRIORITY_NORMAL + 86);
    m.addSeparator(MenuBuilder.PRIORITY_NORMAL + 86);

    m.addComponent(data.getAverageTime(), MenuBuilder.PRIORITY_NORMAL + 86);
    m.addComponent(data.getTotalTime(), MenuBuilder.PRIORITY_NORMAL + 86);
    m.addSeparator(MenuBuilder.PRIORITY_NORMAL + 86);

    m.addComponent(view.getCountLabel(), MenuBuilder.PRIORITY_NORMAL + 82);
    m.addSeparator(MenuBuilder.PRIORITY_NORMAL + 82);

    m.addComponent(view.getTraceCountLabel(), MenuBuilder.PRIORITY_NORMAL + 82);
    m.addSeparator(MenuBuilder.PRIORITY_NORMAL + 82);

    // The trace settings item is added last in the code, with no separator after it.
    m.addComponent(view.getSession().getTraceSettings(), MenuBuilder.PRIORITY_NORMAL + 84);
  }
}
