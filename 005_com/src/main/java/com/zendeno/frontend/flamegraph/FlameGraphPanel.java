/*
 * Header panel for the flame graph that builds its title, its description text and its toolbar
 * from the flame graph data model. setNode records the current frame before delegating. setPath
 * then schedules a title update for that frame on the event queue, so the title follows the latest
 * node.
 */
package com.zendeno.frontend.flamegraph;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.async.hotspots.BacktraceHeaderPanel;
import com.zendeno.frontend.async.hotspots.CallSiteLayout;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.views.common.calltree.ToolbarPanelBase;

import java.awt.EventQueue;
import java.util.List;

public class FlameGraphPanel extends BacktraceHeaderPanel<CallSiteLayout> {
  private CallSiteLayout currentFrame;

  public FlameGraphPanel(FrontendContext frontend, CallTreeView callTreeView, FlameGraphView2 dataModel) {
    super(frontend, callTreeView, dataModel, dataModel.getViewSettings());
  }

  protected FlameGraphView2 getLocationText() {
    return (FlameGraphView2) super.getDataModel();
  }

  /**
   * While search matches exist, the title shows the match index and the match count. Otherwise it
   * shows the node's node count and level count.
   */
  @Override
  protected String getTitleText(CallSiteLayout node) {
    FlameGraphView controller = getLocationText().getController();
    List rules = controller.getMatches();
    int visibleNodes;
    int totalNodes;
    if (rules != null) {
      visibleNodes = controller.getMatchIndex();
      totalNodes = rules.size();
    } else {
      visibleNodes = node.getNodeCount();
      totalNodes = node.getLevelCount();
    }
    return CommonMessages.getString("flame.graph.header.label", visibleNodes, totalNodes);
  }

  /**
   * The choice argument is 1 ("total allocations") for the SIZE unit and 0 ("total time") for any
   * other unit. With no selected row the description is empty.
   */
  @Override
  protected String getDescription() {
    if (getSelectedRow() != null)
      return CommonMessages.getBoldArgumentsHtml("flame.graph.description",
        "The call stack propagates row by row from bottom to top, child nodes are sorted alphabetically. Node widths "
            + "are proportional to {0,choice,0#total time|1#total allocations}.<p>Double-click on a node to set it "
            + "as the flame graph root. Colorization options are available in the context menu.</p>")
          .format(getSelectedRow().getUnit() == StatisticsUnit.SIZE ? 1 : 0);
    return "";
  }

  @Override
  public void setNode(TreeNodeItem nodeTree, CallSiteLayout snapshot, boolean forceReset) {
    // Stored before super.setNode so that later title updates from setPath use this node.
    currentFrame = snapshot;
    super.setNode(nodeTree, snapshot, forceReset);
    refreshProgress();
  }

  @Override
  public void setPath(List<ObjectLocation> path) {
    super.setPath(path);
    // Deferred with invokeLater; currentFrame is read when the task runs, not when it is queued.
    EventQueue.invokeLater(() -> updateTitle(currentFrame));
  }

  @Override
  protected ToolbarPanelBase createToolbar() {
    return new FlameGraphToolbar(getFrontend(), getLocationText());
  }

  @Override
  protected ViewPanel getDataModel() {
    return getLocationText();
  }
}
