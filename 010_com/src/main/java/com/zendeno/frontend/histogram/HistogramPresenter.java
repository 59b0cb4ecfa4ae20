/*
 * Connects a histogram view with a filter toggle: subclasses supply the filter state, the row
 * action that shows it, and how to apply it. initialize creates the action and mirrors the filter
 * state into it. updateFilter and onSettingsChanged keep the view's data and the action's
 * selection in step with that state.
 */
package com.zendeno.frontend.histogram;

import com.zendeno.settings.GlobalSettings;
import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.graph.actions.AbstractRowAction;

public abstract class HistogramPresenter<F extends ProfileContext, T extends HistogramView> extends PresenterBase<F, T>
{
  private AbstractRowAction settings;

  public HistogramPresenter(ChartHost<F> host)
  {
    super(host);
  }

  protected abstract boolean isFilterEnabled();

  protected abstract AbstractRowAction createSettings();

  protected abstract void applyFilter(boolean applied);

  public AbstractRowAction getSettings() {
    return settings;
  }

  /**
   * The filter is applied before the view reloads, and global listeners are notified before the
   * host is optionally refreshed, so each step sees the new filter.
   */
  public void updateFilter(boolean filter)
  {
    applyFilter(filter);
    getView().updateData();
    GlobalSettings.getInstance().fireChanged();
    if (shouldRefreshOnFilter())
      getHost().update(getContext());
  }

  protected boolean shouldRefreshOnFilter()
  {
    return true;
  }

  @Override protected void initialize()
  {
    super.initialize();
    // The action must exist before syncSettings runs, since syncSettings dereferences
    // getSettings().
    settings = createSettings();
    syncSettings();
  }

  protected void syncSettings()
  {
    getSettings().setSelected(isFilterEnabled());
  }

  @Override protected void onSettingsChanged()
  {
    super.onSettingsChanged();
    syncSettings();
    getView().updateData();
  }

}
