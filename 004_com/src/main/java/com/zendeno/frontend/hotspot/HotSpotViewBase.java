/*
 * Base for hot spot views on the timeline view: subclasses implement reload and applySettings, and
 * this class drives showing, refreshing, property application and tree building. Loading data
 * stores a time base. In self time mode, tree building subtracts the builder's total from an
 * adjusted copy of that base, which time-based mode then uses as the model's data version. It
 * creates TimesView nodes, the backtrace panel as cell renderer and HotSpotTreeCellRenderer for
 * columns.
 */
package com.zendeno.frontend.hotspot;

import com.welneria.framework.gui.treetable.TabCellRenderer;
import com.welneria.framework.gui.treetable.TabbedViewComponent;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.cpu.analysis.actions3.AnalysisOptions;
import com.zendeno.frontend.actions3.AnalysisView;
import com.zendeno.frontend.actions3.InlineDetailAction;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.display.base.Callback;
import com.zendeno.frontend.threadtree.AbstractTimelineView;
import com.zendeno.frontend.views.ViewContext;

import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class HotSpotViewBase extends AbstractTimelineView implements Callback {

  /**
   * timeBase keeps the value passed to loadData; adjustedTime starts equal to it and is reduced in
   * buildTree.
   */
  private long timeBase;
  private long adjustedTime;

  protected HotSpotViewBase(ViewContext context) {
    super(context);
  }

  public abstract void reload(boolean reloadStructure);

  protected abstract boolean applySettings(Properties properties);

  @Override
  public void onUpdate() {
    reload(false);
  }

  @Override
  public CallTreeNode createNode(CallTreeNode2 callTree, ThreadTreeModel model) {
    return new TimesView(callTree, model);
  }

  @Override
  public void onShow() {
    super.onShow();

    CallTreeContext basisContext = getCallTreeContext();
    if (basisContext != null) {
      // The call tree context, when present, is refreshed before the tree is rebuilt with a
      // structure reload.
      basisContext.refresh();
    }

    refreshTree(true);
  }

  public void resetRefresh() {
    refreshTree(false);
  }

  protected void refreshTree(boolean reloadStructure) {
    // The tree is cleared first and refilled only when the settings store is active and the state
    // is "enabled"; otherwise it stays empty.
    getTreeContainer().clearTree();
    if (((MainWindow) getMainWindow()).getSettingsStore().isActive() && getState().equals("enabled")) {
      if (reloadStructure) {
        reloadCached();
      }
      reload(false);
    }
  }

  @Override
  public boolean isActiveFor(String threadStatus) {
    // By default only the "threads" status matches, and the view must also be showing.
    return matchesThreadStatus(threadStatus) && isShowing();
  }

  protected boolean matchesThreadStatus(String threadStatus) {
    return threadStatus.equals("threads");
  }

  public synchronized void loadData(CallTreeNode2 tree, long timeBase, boolean updateSticky) {
    // Resets adjustedTime to the new time base before the base class receives the tree.
    setTimeBase(timeBase);
    super.loadData(tree, updateSticky, null);
  }

  protected void setTimeBase(long timeBase) {
    this.timeBase = timeBase;
    this.adjustedTime = timeBase;
  }

  protected long getTimeBase() {
    return timeBase;
  }

  @Override
  protected boolean isFilterSupported() {
    return true;
  }

  @Override
  public boolean isAggregatedView() {
    return true;
  }

  @Override
  public boolean supportsFiltering() {
    return false;
  }

  @Override
  public TreeCellRenderer createCellRenderer() {
    return new HotSpotBacktracePanel(this);
  }

  @Override
  public TabCellRenderer createTabRenderer(TabbedViewComponent parent, TreeCellRenderer delegate) {
    return new HotSpotTreeCellRenderer(this, parent, delegate);
  }

  @Override
  protected boolean hasAverageColumn() {
    return true;
  }

  @Override
  public boolean applyProperties(Properties properties, ConsoleInput input) {
    // Loading is switched off only after both the base properties and the subclass settings apply;
    // a false from either returns at once, before the reload and the console input.
    setLoading(true);
    if (!super.applyProperties(properties, input)) return false;

    if (!applySettings(properties)) return false;

    setLoading(false);
    reload(false);

    applyInput(input, properties);

    return true;
  }

  @Override
  protected void addCliOptions(List<CliOption> values) {
    super.addCliOptions(values);
    values.add(EXPAND_BACKTRACES_OPTION);
  }

  @Override
  protected void initializeView() {
    super.initializeView();
    getCallTreeView().attachView(this);
  }

  @Override
  protected CallTreeView.NodeComparator createNodeSorter() {
    return new CallTreeView.NodeComparator();
  }

  @Override
  public String getMenuTitle() {
    return FrontendMessages.getMessage("hot.spots.menu");
  }

  @Override
  protected void buildTree(ThreadTreeModel model, ThreadTreeBuilder threadTreeBuilder) {
    if (threadTreeBuilder != null && isSelfTimeMode()) {
      // Each self time build subtracts the builder total again until setTimeBase resets it: a time
      // base of 1000 and a total of 300 give 700, and a second build gives 400.
      this.adjustedTime -= threadTreeBuilder.getTotalValue();
    }

    // Time-based mode loads the tree with adjustedTime as the data version; otherwise the
    // builder's result updates the model.
    if (isTimeBasedMode()) {
      model.setDataVersion(adjustedTime);
      loadTreeForModel(model);
    } else {
      updateTreeModel(model, threadTreeBuilder);
    }
  }

  protected boolean isSelfTimeMode() {
    return true;
  }

  @Override
  protected String getAverageColumnTitle() {
    return FrontendMessages.getMessage("average.time.column");
  }

  public String getLegendSuffix() {
    return "";
  }

  @Override
  public void addNodeActions(List<NodeModel> actions) {
    // The inline detail action is offered only when a call tree context exists.
    if (getCallTreeContext() != null) {
      actions.add(new InlineDetailAction());
    }
  }

  @Override
  public AnalysisView createAnalysis(DefaultMutableTreeNode root, List<FrameLocation> children, AnalysisOptions options) {
    return null;
  }
}
