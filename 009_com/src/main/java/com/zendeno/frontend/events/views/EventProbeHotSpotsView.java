/*
 * Probe hot spot list embedded in an event view and restricted to the events selected in that
 * view's table. Automatic updating, activation handling and all selectors and option panels are
 * turned off, aggregation is fixed at method level, and the owning view's actions are appended to
 * the list's own. Its content is set by showSelection, which resets the list, enters the selection
 * state and applies a filter built from the selected rows.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.frontend.gui.components.ViewAction;
import com.zendeno.frontend.gui.components.table.DataTable;
import com.zendeno.frontend.toplevel.common.selection.SelectionSupport;
import com.zendeno.frontend.toplevel.common.selection.SelectionView;
import com.zendeno.frontend.toplevel.common.view.DetailView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.events.views.ProbeHotSpotsView;

import java.util.List;

public class EventProbeHotSpotsView extends ProbeHotSpotsView implements SelectionView {

  private AbstractEventView<?, ?> eventView;

  public EventProbeHotSpotsView(AbstractEventView<?, ?> eventView) {
    super(eventView.getProbeView());
    this.eventView = eventView;
  }

  @Override
  public AggregationLevel getAggregationLevel() {
    return AggregationLevel.METHOD;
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
    return ProbeMessages.getString("probe.hot.spots.events.title");
  }

  @Override
  public void addActions(List<ViewAction> list) {
    super.addActions(list);
    eventView.contributeActions(list);
  }

  @Override
  public void showSelection(boolean activate) {
    reset();
    setViewState(DetailView.SELECTION_STATE);
    DataTable table = eventView.getTable();
    int[] selectedRows = table.getSelectedRows();
    // Unlike the CPU variant, the filter is created without untimed flags and is applied directly
    // rather than through SelectionSupport.
    applyFilter(eventView.getFilterProvider().createFilter(new SelectionSupport.RowSelection(selectedRows, table)), activate);
  }

  @Override
  public DetailView getView() {
    return this;
  }

  @Override
  protected boolean isEmbedded() {
    return true;
  }
}
