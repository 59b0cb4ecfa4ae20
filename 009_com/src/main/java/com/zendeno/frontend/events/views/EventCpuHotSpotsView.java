/*
 * CPU hot spot list embedded in an event view, restricted to the calls of the events selected in
 * that view's table. View settings and call tree options come from the owning probe view, while
 * analysis, comparison, history, auto-update and every selector or option panel are disabled.
 * showSelection resets the list, switches to the selection state and hands a filter built from the
 * selected table rows to SelectionSupport. Whether times are shown depends on the probe: an
 * untimed probe hides times and also marks the filter as untimed.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.gui.components.ViewAction;
import com.zendeno.frontend.gui.components.state.ViewState;
import com.zendeno.frontend.gui.components.table.DataTable;
import com.zendeno.frontend.toplevel.FilterProvider;
import com.zendeno.frontend.toplevel.ViewKind;
import com.zendeno.frontend.toplevel.common.analysis.AnalysisProvider;
import com.zendeno.frontend.toplevel.common.selection.SelectionSupport;
import com.zendeno.frontend.toplevel.common.selection.SelectionView;
import com.zendeno.frontend.toplevel.common.view.ComparisonSupport;
import com.zendeno.frontend.toplevel.common.view.DetailView;
import com.zendeno.frontend.toplevel.common.view.ViewSettings;
import com.zendeno.frontend.toplevel.common.view.options.CallTreeOptions;
import com.zendeno.frontend.toplevel.cpu.hotspots.HotSpotsView;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;
import java.util.Properties;

public class EventCpuHotSpotsView extends HotSpotsView implements SelectionView {

  private AbstractEventView<?, ?> eventView;

  public EventCpuHotSpotsView(AbstractEventView<?, ?> eventView) {
    super(eventView.getProbeView().getSnapshot());
    this.eventView = eventView;
    // The plain hot spots view kind is marked unavailable within this embedded view.
    setViewAvailable(ViewKind.HOT_SPOTS, false);
  }

  @Override
  public AggregationLevel getAggregationLevel() {
    return AggregationLevel.METHOD;
  }

  @Override
  protected ViewSettings getViewSettings() {
    return eventView.getProbeView().getOwner().getViewSettings();
  }

  /**
   * No analysis provider or comparison support is offered here, and comparison is reported as
   * unsupported further down.
   */
  @Override
  protected AnalysisProvider getAnalysisProvider() {
    return null;
  }

  @Override
  public CallTreeOptions getCallTreeOptions() {
    return eventView.getProbeView().getCallTreeOptions();
  }

  @Override
  protected boolean applyProperties(Properties properties) {
    return false;
  }

  @Override
  public ComparisonSupport getComparisonSupport() {
    return null;
  }

  @Override
  protected ViewState getViewState() {
    return SELECTION_STATE;
  }

  @Override
  public boolean isAutoUpdate() {
    return false;
  }

  @Override
  protected void updateView(boolean immediate, boolean force) {}

  @Override
  public void onActivation(boolean active) {}

  @Override
  protected boolean showsFilterOptions() {
    return false;
  }

  @Override
  protected boolean showsThreadSelector() {
    return false;
  }

  @Override
  protected boolean showsThreadStatus() {
    return false;
  }

  @Override
  protected boolean showsAggregationSelector() {
    return false;
  }

  @Override
  protected boolean showsViewSettings() {
    return false;
  }

  @Override
  protected String getSelectionTitle() {
    return ProbeMessages.getString("cpu.hot.spots.events.title");
  }

  @Override
  public void addActions(List<ViewAction> list) {
    super.addActions(list);
    eventView.contributeActions(list);
  }

  @Override
  public boolean supportsComparison() {
    return false;
  }

  /**
   * The untimed flag is read before the filter is built, so the filter and showsTimes agree. The
   * frame is cast to FrontendFrame, so this view must sit in such a frame whenever a selection is
   * shown, or a ClassCastException is thrown.
   */
  @Override
  public void showSelection(boolean activate) {
    reset();
    setViewState(DetailView.SELECTION_STATE);
    boolean untimed = isUntimed();
    FilterProvider filterProvider = eventView.getFilterProvider();
    DataTable table = eventView.getTable();
    int[] selectedRows = table.getSelectedRows();
    SelectionSupport.show(this, activate, true, null,
        filterProvider.createFilter(new SelectionSupport.RowSelection(selectedRows, table), untimed, false),
        (FrontendFrame)getFrame());
  }

  @Override
  public DetailView getView() {
    return this;
  }

  @Override
  public boolean hasHistory() {
    return false;
  }

  @Override
  public boolean showsTimes() {
    return !isUntimed();
  }

  /**
   * A missing probe in the context counts as timed, so a null probe leaves times shown.
   */
  private boolean isUntimed() {
    ProbeDefinition probe = eventView.getProbeView().getContext().getProbe();
    return probe != null ? probe.isUntimed() : false;
  }
}
