/*
 * Call tree embedded in an event view that shows only the calls belonging to the events selected
 * in that view's table. It reuses ProbeCallTreeView but turns off its own updating, filter
 * options, thread and aggregation selectors and view settings, and it fixes aggregation at method
 * level. Content comes from showSelection, which resets the tree, switches to the selection state
 * and applies a filter built from the table's selected rows. The owning event view's actions are
 * appended to the tree's own.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.core.heap.EventNode;
import com.zendeno.core.heap.NodeMarker;
import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.core.model.aggregation.AggregationSettings;
import com.zendeno.core.model.nodes.CallNode;
import com.zendeno.frontend.gui.components.ViewAction;
import com.zendeno.frontend.gui.components.state.ViewState;
import com.zendeno.frontend.gui.components.table.DataTable;
import com.zendeno.frontend.gui.components.tree.TreeController;
import com.zendeno.frontend.toplevel.FilterProvider;
import com.zendeno.frontend.toplevel.common.selection.SelectionSupport;
import com.zendeno.frontend.toplevel.common.selection.SelectionView;
import com.zendeno.frontend.toplevel.common.view.DetailTreeController;
import com.zendeno.frontend.toplevel.common.view.DetailView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.events.views.ProbeCallTreeView;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class EventCallTreeView extends ProbeCallTreeView implements SelectionView {

  private final AbstractEventView<?, ?> eventView;

  public EventCallTreeView(AbstractEventView<?, ?> eventView) {
    super(eventView.getProbeView());
    this.eventView = eventView;
    setTitle(ProbeMessages.getString("probe.call.tree.view.title"));
  }

  @Override
  public AggregationLevel getAggregationLevel() {
    return AggregationLevel.METHOD;
  }

  @Override
  public void updateStatus() {}

  @Override
  protected boolean isEmbedded() {
    return true;
  }

  @Override
  public void updateControls() {}

  @Override
  public boolean accepts(String text) {
    return false;
  }

  /**
   * Node expansion, collection and view updates are left empty, so the tree holds only what the
   * filter applied in showSelection produces.
   */
  @Override
  protected void expandNodes(boolean select, EventNode node, List<EventNode> nodes, List<NodeMarker> markers, boolean scroll) {}

  @Override
  protected void collectNodes(AggregationSettings settings, Consumer<CallNode> consumer) {}

  @Override
  protected void updateView(boolean immediate, boolean force) {}

  /**
   * The view always reports the selection state, matching the state that showSelection sets.
   */
  @Override
  protected ViewState getViewState() {
    return SELECTION_STATE;
  }

  @Override
  public void restoreSelection() {}

  /**
   * Reset runs first so content from an earlier selection is cleared, then the view switches to
   * the selection state. The filter is built from the rows selected in the owning table at the
   * moment of the call, and it is applied with activation passed through as given.
   */
  @Override
  public void showSelection(boolean activate) {
    reset();
    setViewState(DetailView.SELECTION_STATE);
    FilterProvider filterProvider = eventView.getFilterProvider();
    DataTable table = eventView.getTable();
    int[] selectedRows = table.getSelectedRows();
    applyFilter(filterProvider.createFilter(new SelectionSupport.RowSelection(selectedRows, table), false, true), activate, null);
  }

  @Override
  public DetailView getView() {
    return this;
  }

  @Override
  public void onFreeze(boolean frozen) {}

  @Override
  public boolean readProperties(Properties properties) {
    return false;
  }

  @Override
  protected boolean showsFilterOptions() {
    return false;
  }

  @Override
  protected boolean showsThreadSelector() {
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
    return ProbeMessages.getString("probe.call.tree.events.title");
  }

  /**
   * The base actions come first, then the owning event view adds its own actions to the same list.
   */
  @Override
  public void addActions(List<ViewAction> list) {
    super.addActions(list);
    eventView.contributeActions(list);
  }

  @Override
  protected TreeController createTreeController() {
    return new DetailTreeController(this);
  }

  @Override
  protected boolean isFilterable() {
    return false;
  }
}
