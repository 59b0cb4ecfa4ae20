/*
 * Record toggle for method statistics in a CPU view. onToggled forwards the new state to the
 * view's method statistics panel, whose setRecording passes it to the profiling controller, and
 * createCommand maps the state to a start or stop bookmark type. The icon overrides supply start
 * images for the unselected state and stop images for the selected state, each in a _16 and _24
 * variant.
 */
package com.zendeno.frontend.methodstatistics.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.views2.CpuView;

import javax.swing.Icon;

public class RecordStatsToggleAction extends RecordAction
{
  private static final Icon startIcon16 = IconLoader.loadIcon("method_statistics_start_16.png");
  private static final Icon startIcon24 = IconLoader.loadIcon("method_statistics_start_24.png");
  private static final Icon stopIcon16 = IconLoader.loadIcon("method_statistics_stop_16.png");
  private static final Icon stopIcon24 = IconLoader.loadIcon("method_statistics_stop_24.png");

  private CpuView view;

  public RecordStatsToggleAction(CpuView view)
  {
    super(view.getSessionFrame());
    // view must be assigned before initAction, because onToggled dereferences it and any call
    // reaching onToggled has to find it set.
    this.view = view;
    initAction();
  }

  @Override
  protected void onToggled(boolean selected, CascadingFrame parent)
  {
    this.view.methodStatisticsView().setRecording(selected);
  }

  @Override
  protected BookmarkType createCommand(boolean selected)
  {
    // true gives METHOD_STATS_START and false gives METHOD_STATS_STOP.
    return selected ? BookmarkType.METHOD_STATS_START : BookmarkType.METHOD_STATS_STOP;
  }

  @Override
  protected Icon getButtonSize()
  {
    return startIcon16;
  }

  @Override
  protected Icon getLargeIcon()
  {
    return startIcon24;
  }

  @Override
  protected Icon getSelectedSmallIcon()
  {
    return stopIcon16;
  }
  @Override
  protected Icon getSelectedLargeIcon() {
    return stopIcon24;
  }
  @Override
  public String getTitle() {
    return "methodStatistics";
  }

  /**
   * Text for the off state, paired with applyOnState below for the on state.
   */
  @Override
  protected String applyOffState() {
    return "method statistics";
  }

  @Override
  protected String applyOnState() {
    return "Statistics";
  }
}
