/*
 * Abstract call-tree panel for one probe inside a GcTabContainer. The container supplies settings,
 * session, probe model, toolbar and refresh action, and the session's ThreadSelectionManager
 * serves as the tree model. initialize gives the filter model the probe id and registers the view
 * with the thread selection manager, and onShow registers it with the filter model. refresh wraps
 * the base refresh between prepareRefresh and registerListeners. The selected filter in the
 * SessionFilterPanel decides which NodeFilter is built, and createCallTreeNode bundles selection,
 * scope, thread status, filters and recording range into a CallTreeView.
 */
package com.zendeno.frontend.k.h.calltree;

import com.welneria.framework.gui.PanelHost;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.filter.NodeFilter;
import com.zendeno.agent.probe.filter.PayloadNodeFilter;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.settings.Probe2;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.calltree.legend.FilterConverter;
import com.zendeno.frontend.bookmarks.SessionFilterPanel;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.view.common.calltree.AbstractCallTreeView;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.CallTreeView;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class NestedCallTreeView extends AbstractCallTreeView implements Executable, ProfileObserver {

  /**
   * Owning tab container; every probe, session and toolbar lookup below goes through it.
   */
  private GcTabContainer context;

  public NestedCallTreeView(GcTabContainer context) {
    // The settings are read from context before the field is stored, so a null context throws
    // NullPointerException here.
    super(context.getSettings());
    this.context = context;
  }

  @Override
  public GcTabContainer getContainer() {
    return context;
  }

  @Override
  public boolean canExpandAll() {
    return false;
  }

  @Override
  protected ThreadSelectionManager getTreeModel() {
    // Looked up through the session on each call rather than cached in a field.
    return context.getSession().getThreadSelectionManager();
  }

  /**
   * Both config hooks are empty, so GcSnapshot changes have no effect on this view.
   */
  @Override
  public void setConfig(GcSnapshot config) {
  }

  @Override
  public void applyConfigChange(GcSnapshot config) {
  }

  @Override
  public BasePanel getView() {
    return this;
  }

  @Override
  public CallTreeNode createNode(CallTreeNode2 node, ThreadTreeModel tree) {
    return new NestedCallTreeNodeCell(node, tree);
  }

  @Override
  protected CommonNamedRecordingAction getDefaultFilter() {
    return null;
  }

  @Override
  public boolean isLoadAllowed() {
    return false;
  }

  @Override
  public ResetRootAction getTreeFilter() {
    return context.getRefreshAction();
  }

  @Override
  public boolean supportsExport() {
    return true;
  }

  @Override
  public CommandType getQuickInfoType() {
    return CommandType.QUICK_INFO_PAYLOAD_CALLTREE_NODE;
  }

  @Override
  protected AbstractStatsNode createPayloadView(CallTreeNode node) {
    // hasTiming() fills the provider's async flag. That flag flows through createInfoRecord into
    // CallTreeFilter.isInverted, so the statistics panel is inverted exactly for timed probes.
    return new CallTreeNodeInfo(node, this, (TimeScale) getViewSettings().getTimeUnit(), hasTiming());
  }

  @Override
  public void refresh() {
    // The base refresh runs between prepareRefresh and registerListeners.
    prepareRefresh();
    super.refresh();
    registerListeners();
  }

  @Override
  protected void initialize() {
    super.initialize();
    // The filter model receives the probe id (getDepth returns it), boxed as Integer.
    getCallTreeModel().setProbeId(Integer.valueOf(getDepth()));
    getTreeModel().addListener(this);
    // The thread-status selector is offered only when hasThreadStatus holds at initialization.
    getThreadStatusSelector().setAvailable(hasThreadStatus());
  }

  @Override
  public boolean hasThreadStatus() {
    // Example: a timed probe with aggregated threads gives false, and so does any untimed probe.
    return hasTiming() && !getThreadSelection().isAggregated();
  }

  @Override
  public CallTreeScope getFilterMode() {
    // With aggregated threads the base scope is bypassed, and ALL, the default mode, is used.
    if (getThreadSelection().isAggregated()) {
      return getDefaultFilterMode();
    }
    return super.getFilterMode();
  }

  @Override
  protected void dispose() {
    super.dispose();
    // Listeners are removed only after the base dispose completes.
    unregisterListeners();
  }

  @Override
  public TreeCellRenderer getTreeCellRenderer() {
    return new CallTreeLegend(this);
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  @Override
  protected Node2 getDataModel() {
    return context.getSession();
  }

  @Override
  protected void onShow() {
    super.onShow();
    // This registers the view on the filter model each time it is shown; initialize registers it
    // only with the thread selection manager.
    getCallTreeModel().addListener(this);
  }

  protected SessionFilterPanel getSelectedClassName() {
    // Creates a new SessionFilterPanel with both boolean options false; createModel delegates
    // here.
    return new SessionFilterPanel((FrontendContext) getFrontendContext(), false, false);
  }

  public SessionFilterPanel getCallTreeModel() {
    // The model must be a SessionFilterPanel, as createModel provides, or the cast throws
    // ClassCastException.
    return (SessionFilterPanel) super.getModel();
  }

  @Override
  protected PanelHost createHeader() {
    return context.getProbeConfig().createToolbar(context.getSession());
  }

  @Override
  public boolean isLive() {
    return false;
  }

  protected int getDepth() {
    // Returns the probe's id; initialize passes it to setProbeId.
    return getProbe().getId();
  }

  @Override
  public ProbeModel getProbe() {
    return context.getProbeConfig();
  }

  @Override
  public CallTreeScope getDefaultFilterMode() {
    return CallTreeScope.ALL;
  }

  @Override
  public boolean isMerged() {
    // The merged state follows the probe's isSortable flag.
    return getProbe().isSortable();
  }

  @Override
  protected String getNestedViewName() {
    return "nestedView";
  }

  public CallTreeView createCallTreeNode(DefaultMutableTreeNode node, List<ObjectLocation> location, ActionContext actionContext) {
    ThreadSelectionManager treeModel = getTreeModel();
    ViewFilterPanel callTreeModel = getCallTreeModel();
    // Thread id, scope and thread status are read from the session's manager at call time, with
    // the scope chooser defaulting to ALL. The filter value and selected filter come from the same
    // panel that createPayloadRecord reads, and the constants null, 0L and false are passed
    // unchanged for every node.
    return new CallTreeView(node, actionContext, context.getProbeConfig(), location, getDisplayOptions(), treeModel.getSelection().getThreadId(),
                            (CallTreeScope) treeModel.getScopeChooser(getDefaultFilterMode()).getSelectedItem(),
                            treeModel.getThreadStatus(), getDataModel(), getThreadSelection().getSelectedThread(), this, createPayloadRecord(),
                            callTreeModel.getFilterValue(), callTreeModel.getSelectedFilter(), null, 0L,
                            context.getSession().getRecordingRange(), false);
  }

  protected NodeFilter createPayloadRecord() {
    ViewFilterPanel model = getCallTreeModel();
    // The selected filter must be non-null; its criterion picks the NodeFilter type.
    DataFilter selectedFilter = model.getSelectedFilter();
    ViewFilterType criterion = selectedFilter.getCriterion();
    // A null criterion throws NullPointerException at the switch.
    switch (criterion) {
      case PAYLOAD:
        // Payload criterion: FilterConverter turns the whole panel into a PayloadNodeFilter.
        return createPayloadRecordInternal();
      case CLASSES:
        // Class criterion: the filter text and the selected filter are wrapped in a ViewFilter.
        return new ViewFilter(model.getFilterValue(), selectedFilter);
      default:
        // Any other criterion throws IllegalStateException carrying the panel's name.
        throw new IllegalStateException(model.getName());
    }
  }

  private PayloadNodeFilter createPayloadRecordInternal() {
    return FilterConverter.convert(getCallTreeModel());
  }

  @Override
  public boolean hasTiming() {
    ProbeConfig probeDef = getProbe().getProbeDef();
    // A probe without a definition counts as untimed; otherwise timing is the negation of
    // isUntimed.
    if (probeDef != null) {
      return !probeDef.isUntimed();
    }
    return false;
  }

  @Override
  public void applyData(List<ItemDescriptor> payloads) {
    // The session receives the payload items before the base class processes them.
    context.getSession().setPayloadItems(payloads);
    super.applyData(payloads);
  }

  @Override
  protected Icon getIcon(String name, PayloadTreeNode node) {
    // Icons are looked up by name on the probe; the tree node argument is not used.
    return getProbe().getNodeIcon(name);
  }

  @Override
  public String getHtmlContent(Probe2 value) {
    // The Probe2 argument is not used; the content is the probe title from getSummaryText.
    return getSummaryText();
  }

  @Override
  public String getSummaryText() {
    return getProbe().getTitle(false);
  }

  @Override
  public String getLabelText(boolean extended) {
    if (extended) {
      // Extended labels use a fixed constant from CallTreeNode; the short form defers to the base
      // with false.
      return CallTreeNode.withoutCpuRecordingNodeLabel;
    }
    return super.getLabelText(false);
  }

  @Override
  public ViewFilterPanel getModel() {
    return getCallTreeModel();
  }

  @Override
  protected ViewFilterPanel createModel() {
    return getSelectedClassName();
  }

  @Override
  public TreeNodeItem withContext(DefaultMutableTreeNode node, List context, ActionContext actionContext) {
    // The raw List is passed on as the location list, so its elements must be ObjectLocation.
    return createCallTreeNode(node, context, actionContext);
  }
}
