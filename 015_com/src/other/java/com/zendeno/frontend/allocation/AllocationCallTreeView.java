/*
 * Allocation call tree view that requests an allocation tree over the connection and shows the
 * reply. refresh and refreshTree build a CallTreeParameter from the scope, thread selection,
 * aggregation level, thread status, filters and backtrace, then send it and remember the request
 * id. The data listener registered in the constructor shows only AllocationTreeData whose id
 * matches that request id. The stored parameter is later reused for analysis queries, and settings
 * and recording state come from the allocation settings of the settings source.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.config.filters.FilterSet;
import com.zendeno.config.monitor.AllocationMonitorSettings;
import com.zendeno.config.monitor.SettingsBase;
import com.zendeno.config.monitor.ViewSettings;
import com.zendeno.core.calltree.TreeViewBuilder;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.IdLineNumberPair;
import com.zendeno.core.protocol.CommandType;
import com.zendeno.core.protocol.data.AllocationTreeData;
import com.zendeno.core.protocol.events.DataEvent;
import com.zendeno.core.protocol.events.DataListener;
import com.zendeno.core.protocol.request.NodeRangeRequest;
import com.zendeno.core.protocol.request.calltree.CallTreeParameter;
import com.zendeno.core.protocol.request.calltree.TreeQuery;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings2.AllocationCallTreeSettings;
import com.zendeno.frontend.settings2.DetailViewBase;
import com.zendeno.frontend.settings2.SettingsPanelBase;
import com.zendeno.frontend.ui.controls.NodeInfo;
import com.zendeno.frontend.ui.controls.popup.ViewModeComboBox;
import com.zendeno.frontend.ui.controls.treetable.DetailPane;
import com.zendeno.frontend.ui.controls.treetable.TreeFilterSettings;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.calltree.TreeSettingsBase;
import com.zendeno.frontend.views.calltree.analysis.nodes.AnalysisContext;
import com.zendeno.frontend.views.calltree.analysis.nodes.AnalysisNode;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.views.calltree.tracking.QuickInfoProvider;
import com.zendeno.frontend.views.calltree.tracking.RootSelection;
import com.zendeno.frontend.views.calltree.tracking.ThreadFilter;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.views.calltree.tracking.TreePopupSupport;
import com.zendeno.frontend.views.calltree.tracking.actions.AggregationLevelAction;
import com.zendeno.frontend.views.calltree.tracking.actions.ThreadStatusAction;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationCallTreeView extends AllocationViewBase implements DataListener, CallTreeContext {

  /**
   * Id of the newest tree request, or -1 before the first request and after reset; replies
   * carrying any other id are dropped.
   */
  private int lastRequestId = -1;
  private AllocationCallTreeSettings treeSourceHelper;
  private ViewModeComboBox viewModeCombo;

  private AggregationLevelAction aggregationModel;
  /**
   * Parameters of the last tree request, reused by createTreeQuery; this stays null until
   * refreshTree has sent a request.
   */
  private CallTreeParameter requestConfig;

  public AllocationCallTreeView(MemoryView memoryView, CallTreeTab tab) {
    super(memoryView, tab);
    setViewType(ViewType.ALLOCATION_CALL_TREE);

    // Registers for AllocationTreeData events only; profilingDataAvailable filters them further by
    // request id.
    memoryView.getContext().getConnection().addDataListener(AllocationTreeData.class, this);
  }

  @Override
  public boolean supportsComparison() {
    return false;
  }

  @Override
  public NodeInfo getNodeInfo(DefaultMutableTreeNode selectedNode) {
    return createNodeInfo(selectedNode);
  }

  @Override
  protected QuickInfoProvider createQuickInfo(ThreadTreeNode node) {
    // Quick info is built with the display options of the current allocation settings.
    return new AllocationSizeSpec(node, CommandType.QUICK_INFO_ALLOCATION_NODE, refreshIfShowing().getDisplayOptions());
  }

  @Override
  protected DetailPane createDetailPane() {
    return new AllocationDetailsView(this);
  }

  @Override
  public void setAnalysisNodes(List<AnalysisNode> list) {
    super.setAnalysisNodes(list);
    applyAnalysisNodes(list);
  }

  @Override
  public AggregationLevelAction getAggregationAction() {
    return aggregationModel;
  }

  @Override
  public ThreadStatusAction getThreadStatusAction() {
    return getQueryPanel().getThreadStatusAction();
  }

  @Override
  protected boolean hasAnalysisSupport() {
    return true;
  }

  @Override
  public void updateQueryPanel() {
    getQueryPanel().setBacktrace(getBacktrace());
    getQueryPanel().setRemovalSelection(getTab().getRemovalSelection());
    getQueryPanel().setFilterValue(getFilterPanel().getValue());
  }

  @Override
  public List<IdLineNumberPair> getBacktrace() {
    return getSelectedBacktrace();
  }

  @Override
  protected ThreadFilter getThreadFilter() {
    return null;
  }

  @Override
  protected long getTimeOffset() {
    return 0;
  }

  @Override
  public RemovalSelection getRemovalSelection() {
    return getTab().getRemovalSelection();
  }

  @Override
  public TreeCellRenderer createCellRenderer() {
    return new AllocationInfoView(this);
  }

  /**
   * The restoring flag covers only the inherited restore. On success the flag is cleared, the tree
   * is refreshed with auto-update and direct caller resolution on, and the selection is restored.
   * If the inherited restore fails, the method returns false at once.
   */
  @Override
  public boolean restoreBookmark(Properties bookmarkProperties, FilterSet preFilter) {
    setRestoring(true);
    if (!super.restoreBookmark(bookmarkProperties, preFilter))
      return false;
    setRestoring(false);
    refresh(true, true);
    restoreSelection();
    return true;
  }

  /**
   * Returns the allocation settings of the settings source without refreshing anything; settings,
   * view settings and quick info all read from it.
   */
  public AllocationMonitorSettings refreshIfShowing() {
    return getSettingsSource().getAllocationSettings();
  }

  /**
   * Falls back to the inherited state when no allocation settings exist.
   */
  @Override
  public boolean isRecordingActive() {
    if (refreshIfShowing() != null) {
      return refreshIfShowing().isRecording();
    }
    return super.isRecordingActive();
  }

  /**
   * Clearing the request id makes replies to earlier requests be ignored; the aggregation action
   * is also disabled.
   */
  @Override
  public void reset() {
    super.reset();
    lastRequestId = -1;
    aggregationModel.setEnabled(false);
  }

  /**
   * Synchronized with refresh and refreshTree, so a reply is never compared against a request id
   * that is being changed at the same moment. A reply with any other id, such as one for a
   * superseded request, leaves the tree as it is.
   */
  @Override
  public synchronized void profilingDataAvailable(DataEvent evt) {
    super.profilingDataAvailable(evt);
    if (evt.getRequestId() == lastRequestId) {
      hideProgress();
      AllocationTreeData dataEvent = (AllocationTreeData) evt.getData();
      showTree(dataEvent.getTree(), dataEvent.getStatus());
    }
  }

  /**
   * Returns null when nothing is selected; otherwise the last path component must be an
   * AllocationTreeNode.
   */
  @Override
  public AllocationTreeNode getSelectedNode() {
    TreePath sel = getTreeTable().getTreePanel()
        .getTree()
        .getSelectionPath();
    if (sel == null)
      return null;
    return (AllocationTreeNode) sel.getLastPathComponent();
  }

  @Override
  public boolean isRecordingEnabled() {
    return getSettingsSource().getAllocationSettings().isRecording();
  }

  @Override
  protected void requestInitialData() {
    refresh(false, true);
  }

  @Override
  public synchronized void refresh(boolean autoUpdate, boolean directCallerRes) {
    refreshTree(autoUpdate, directCallerRes, getRootTree());
  }

  /**
   * When the connection is down, the method returns without sending and leaves lastRequestId
   * unchanged. Otherwise the parameter is stored before sending, so createTreeQuery sees the
   * settings of the tree now being requested.
   */
  public synchronized void refreshTree(boolean autoUpdate, boolean directCallerRes, CallTree treeSettings) {
    FrontendContext frontend = (FrontendContext) getContext();
    if (!frontend.getConnection().isConnected())
      return;
    requestConfig = (CallTreeParameter) new CallTreeParameter(
        autoUpdate,
        getProfileScope(),
        getThreadSelection(),
        treeSettings,
        getAggregationLevel(),
        getThreadStatus(),
        createFilterSettings(directCallerRes),
        getBacktrace())
        .withFilters(getFilters());
    lastRequestId = frontend.getConnection().sendRequest(createTreeRequest(requestConfig));
  }

  @Override
  public boolean isMergeable() {
    return false;
  }

  @Override
  public boolean isSortable() {
    return false;
  }

  /**
   * The aggregation action is created after the inherited actions; reset and the toolbar both use
   * it.
   */
  @Override
  protected void initActions() {
    super.initActions();

    aggregationModel = new AggregationLevelAction();
  }

  /**
   * The combo is built before the inherited component setup, so it already exists if that setup
   * calls getViewModeCombo or add.
   */
  @Override
  protected void initComponents() {
    viewModeCombo = EditorUiUtils.applyStyle(new ViewModeComboBox());
    super.initComponents();
  }

  @Override
  protected void initListeners() {
    super.initListeners();
    // Changing the view mode clears the shown tree and updates the status at once, but requests
    // new data only when the view is not frozen.
    viewModeCombo.addActionListener(event -> {
      clearTree();
      getStatusPanel().update();
      if (!isFrozen()) {
        refresh(false, false);
      }
    });
  }

  @Override
  protected void addToolbarItems(MenuBuilder menuBuilder) {
    super.addToolbarItems(menuBuilder);
    menuBuilder.add(aggregationModel, MenuBuilder.SECOND_GROUP);
    menuBuilder.add(getThreadStatusAction(), MenuBuilder.SECOND_GROUP);
    menuBuilder.addSeparator(MenuBuilder.SECOND_GROUP + 1);
  }

  @Override
  public void add(JPanel panel) {
    panel.add(new JLabel("View mode:"));
    panel.add(viewModeCombo);
  }

  /**
   * Created lazily on the first call, and only when settings are available; until then this
   * returns null, and so does getDetailView.
   */
  @Override
  public SettingsPanelBase getSettingsPanel() {
    if (treeSourceHelper == null) {
      if (isSettingsAvailable())
        treeSourceHelper = new AllocationCallTreeSettings((FrontendContext) getContext(), true);
    }
    return treeSourceHelper;
  }

  /**
   * Disposes the settings panel only if it was ever created.
   */
  @Override
  public void cleanup() {
    super.cleanup();
    if (treeSourceHelper != null)
      treeSourceHelper.dispose();
  }

  /**
   * Sends a range request for the node's id over the node request channel and returns the value
   * the connection gives back.
   */
  @Override
  protected int requestNodeRange(ThreadTreeNode node, int from, int to) {
    NodeRangeRequest request;
    request = new NodeRangeRequest(getNodeId(node), to, from);
    return ((FrontendContext) getContext()).getConnection()
        .sendNodeRequest(request);
  }

  @Override
  protected ViewModeComboBox getViewModeCombo() {
    return viewModeCombo;
  }

  @Override
  protected boolean supportsBacktraceAnalysis() {
    return true;
  }

  @Override
  public void refreshView() {
    refresh(false, false);
  }

  @Override
  public TreePopupSupport createTreePopupSupport(JTree tree) {
    return new AllocationTreeUi(this, tree);
  }

  @Override
  protected RootSelection createRootSelection() {
    return new AllocationRootSelection(this);
  }

  /**
   * Requests the tree for the chosen root instead of the root tree that refresh uses.
   */
  @Override
  protected void onRootSelected(RootSelection selection) {
    super.onRootSelected(selection);
    refreshTree(false, false, selection.getTree());
  }

  @Override
  protected boolean hasSummaryRow() {
    return false;
  }

  @Override
  public CallTreeContext getCallTreeContext() {
    return this;
  }

  /**
   * Builds the query from the parameters of the last tree request, so it carries whatever settings
   * that request had.
   */
  @Override
  public TreeQuery createTreeQuery(AnalysisContext context, List<IdLineNumberPair> backtrace) {
    return new TreeViewBuilder(getSymbolTable(), null).buildSingle(requestConfig, backtrace, context.getSelection());
  }

  @Override
  protected TreeSettingsBase createTreeSettings() {
    return new TreeFilterSettings((FrontendContext) getContext());
  }

  @Override
  public ViewSettings getViewSettings() {
    return refreshIfShowing();
  }

  @Override
  public SettingsBase getSettings() {
    return refreshIfShowing();
  }

  @Override
  public DetailViewBase getDetailView() {
    return getSettingsPanel();
  }
}
