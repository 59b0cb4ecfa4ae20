/*
 * Live allocation call tree that fetches its data from the profiled session by request and
 * response. refreshContent builds a ThresholdCommand from the current aggregation, liveness,
 * selection, filter and call-site limit, sends it once session control is ready, and remembers the
 * request id. onResponse, registered for ObjectListResponse in the constructor, applies only the
 * response carrying that id. The view-mode combo drives setViewMode through ViewModeListener. The
 * cumulate flag of the session's allocations monitor decides both inherent sizing and
 * expandability.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.command.ThresholdCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.AllocationResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.viewsettings.AllocationsMonitorSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.session.Session;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.MonitorTrackView;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class AllocationCallTreeView extends AllocationViewBase implements ResponseListener
{
  private static final String VIEW_KEY = "zendeno.views.memory.allocationsMonitor";

  /**
   * -1 means no request is pending; it is set again by every refresh and cleared by
   * onClear.
   */
  private int lastRequestId2 = -1;
  TreeViewModeComboBox viewModeCombo;
  private TreeViewMode viewMode = TreeViewMode.TREE;
  private AllocationsMonitorSettings treeModel;

  public AllocationCallTreeView(LiveMemoryView gcView, LiveAllocationView view)
  {
    super(gcView, view);

    setPanelName("Allocation Call Tree");

    // The session object must be a FrontendFrame, and this view receives every ObjectListResponse
    // from its session control.
    FrontendFrame target = (FrontendFrame) gcView.getSession();
    target.getSessionControl().addMessageHandler(ObjectListResponse.class, this);
  }

  @Override
  public String getPanelTitle()
  {
    return VIEW_KEY;
  }

  @Override
  public String getDefaultFileName()
  {
    return "AllocationTree";
  }

  @Override
  public boolean validateSettings(Properties p, ReportFormat format)
  {
    if (!super.validateSettings(p, format))
      return false;

    onTreeRefreshed(true, getTree());
    return true;
  }

  /**
   * Returns the session's allocations monitor, or null while there is no session;
   * getAllocationStatistics and isInherentSizing both go through it.
   */
  public MonitorTrackView scrollToSelection()
  {
    Session sc = ((FrontendFrame) getSession()).getSession2();
    return sc != null ? sc.getAllocationsMonitor() : null;
  }

  @Override
  public boolean isInherentSizing()
  {
    // With a monitor present, its cumulate flag decides; without one, the base value of true
    // applies.
    if (scrollToSelection() != null)
      return scrollToSelection().isCumulate();

    return super.isInherentSizing();
  }

  @Override
  public void onClear()
  {
    super.onClear();
    lastRequestId2 = -1;
  }

  @Override
  public synchronized void onResponse(ResponseEvent ev)
  {
    super.onResponse(ev);

    // Responses with other ids are only passed to super. Since each refresh overwrites the id, an
    // older pending response is dropped, and clearing the id first makes a repeated response with
    // the same id a no-op.
    if (ev.getResponseId() == lastRequestId2) {
      lastRequestId2 = -1;

      // The cast assumes that the response matched by id is an ObjectListResponse.
      ObjectListResponse resp = (ObjectListResponse) ev.getResponse();
      updateTreeAndSelect(resp.getDataSet(), resp.getObjects());
    }
  }

  @Override
  public AllocationTreeNode getPrimaryDetail()
  {
    TreePath path = getTree().getSelectionPath();
    if (path == null)
      return null;

    return ((AllocationTreeNode) path.getLastPathComponent());
  }

  @Override
  public boolean isExpandable()
  {
    // Unlike isInherentSizing, this does not check getSession2 or the monitor for null.
    return ((FrontendFrame) getSession()).getSession2().getAllocationsMonitor().isCumulate();
  }

  @Override
  protected void refreshIfNeeded()
  {
    refreshContent(false, false, true);
  }

  @Override
  public synchronized void refreshContent(boolean shouldExpand, boolean saveOldData, boolean updateClassLayout)
  {
    FrontendFrame frame = (FrontendFrame) getSession();
    // When session control is not ready, nothing is sent and the previous request id stays
    // pending.
    if (!frame.getSessionControl().isReady())
      return;

    // Every argument except updateClassLayout comes from the current view state; updateClassLayout
    // only feeds getMaxCallSites.
    ThresholdCommand cmd = new ThresholdCommand(saveOldData, getAggregationLevel(), getLiveness(), getSelectedData(),
      getSelectedPathItems(), shouldExpand, getFilter(), 0, getMaxCallSites(updateClassLayout));
    lastRequestId2 = frame.getSessionControl().sendRequest(cmd);
  }

  @Override
  public boolean isGcEnabled()
  {
    return false;
  }

  @Override
  protected boolean isSourceEnabled()
  {
    return false;
  }

  @Override
  protected void onInit()
  {
    // Must be created before super.onInit and onLayoutDone, which use the combo.
    viewModeCombo = (TreeViewModeComboBox) SwingUtils.makeTransparent(new TreeViewModeComboBox());
    super.onInit();
  }

  @Override
  protected void onLayoutDone()
  {
    super.onLayoutDone();
    viewModeCombo.addActionListener(new ViewModeListener(this));
  }

  public int updateButtons()
  {
    return 1;
  }

  @Override
  public void populateToolbar(JComponent jc)
  {
    jc.add(new JLabel("View mode:"));
    jc.add(viewModeCombo);
  }

  @Override
  public ViewSettingsDialogBase createDataModel()
  {
    // The settings model is created lazily, only once, and only while settings are available;
    // until then this returns null.
    if ((treeModel == null) && isSettingsAvailable())
      treeModel = new AllocationsMonitorSettings((FrontendFrame) getSession());

    return treeModel;
  }

  @Override
  protected int countMatchingNodes(CallTreeNode startNode, int maxCount, int displayMode)
  {
    FrontendFrame frame = (FrontendFrame) getSession();

    // The count comes from sendListCommand, which is given the path entries from startNode
    // relative to the base path.
    ListCommand cmd = new ListCommand(buildPathEntries(startNode, getBasePath()),
                                      displayMode, maxCount);

    return frame.getSessionControl().sendListCommand(cmd);
  }

  @Override
  protected String getViewTitle()
  {
    return "allocations";
  }

  /**
   * The order matters: the mode is stored, the trees are rebuilt, the settings view is refreshed,
   * and only then is new data requested.
   */
  public void setViewMode(TreeViewMode mode)
  {
    this.viewMode = mode;
    refreshAllTrees();
    getSettings().refreshView();
    refreshContent(false, false, false);
  }

  @Override
  protected TreeViewModeComboBox getViewModeSource()
  {
    return viewModeCombo;
  }

  @Override
  public void onRefresh()
  {
    refreshContent(false, false, false);
  }

  public TreeViewPanel createTreeController(JTree tree)
  {
    return new AllocationTreeView(this, tree);
  }

  @Override
  public MonitorTrackView getAllocationStatistics()
  {
    return scrollToSelection();
  }


}
