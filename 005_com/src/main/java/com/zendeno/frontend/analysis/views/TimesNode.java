/*
 * Abstract tree-node item for call-tree views that report invocation counts and times for a chosen
 * set of threads, a thread status scope and a thread selection. The constructor hands the shared
 * view arguments to TreeNodeItem and keeps the three thread parameters itself. Those parameters
 * feed the parameter list shown to the user, the action target and equality. A hotspot flag drives
 * three choices. When it is true, the item uses backtrace rows, the hotspots view settings and the
 * hotspot settings panel. When it is false, it uses plain call-tree rows, the invocation view
 * settings and the call-tree settings dialog. Subclasses supply groupability and copyWith, and
 * withNodes uses copyWith to rebuild the item around new nodes.
 */
package com.zendeno.frontend.analysis.views;

import com.zendeno.agent.probe.config.ProbeSettings;
import com.zendeno.core.calltree.request.AbstractRequest2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.callstack.view.CallTreeLegend;
import com.zendeno.frontend.callstack.view.CallTreeNodeText;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.analysis.views.hotspots.HotSpotBacktraceModel;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.d.b.thread.ThreadStatusLegend;
import com.zendeno.frontend.settings3.CallTreeSettingsDialog;
import com.zendeno.frontend.settings3.ConfigurableViewPanel;
import com.zendeno.frontend.settings3.HotSpotSettingsPanel;
import com.zendeno.settings.ViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.welneria.framework.gui.nodes.Node2;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree node for recording view which display invocations and times for a selected set of threads
 */
public abstract class TimesNode extends TreeNodeItem {

  /**
   * Selected threads, stored exactly as passed in as selectedThreads, returned by
   * getSelectedThreads and compared with Objects.equals in equals.
   */
  private final Set<ThreadRecord> bookmarks;
  /**
   * Thread status scope. addParameters calls getDisplayName on it, so it must be non-null before
   * the parameter list is built. equals compares it by identity.
   */
  private final CallTreeScope threadStatus;
  /**
   * Untyped thread selection. It is wrapped into a new ThreadSelection for the action target and
   * passed to ThreadCellRenderer for the parameter label and icon.
   */
  private final Object threadSelection;

  /**
   * Every argument except the three thread parameters goes unchanged to TreeNodeItem. The set
   * reference is kept without copying, so later changes made by the caller show through
   * getSelectedThreads.
   */
  public TimesNode(DefaultMutableTreeNode table, ActionContext context, List<ObjectLocation> list,
      AggregationLevel aggregationLevel,
      Set<ThreadRecord> selectedThreads,
      CallTreeScope threadStatus, Object threadSelection,
      Node2 node2,
      TrackingSet trackingSet, CallTreeView tree, ProbeSettings probeSettings,
      String s,
      DataFilter dataFilter, HotSpotConfig hotSpotConfig,
      List<HiddenNodeFilter> hidden, long l, CommonNamedRecordingAction commonNamed) {
    super(table, context, list, aggregationLevel,
        node2, trackingSet, tree, probeSettings, s, dataFilter, hotSpotConfig, hidden, l, commonNamed);
    this.bookmarks = selectedThreads;
    this.threadStatus = threadStatus;
    this.threadSelection = threadSelection;
  }

  @Override
  public abstract boolean isGroupable();

  @Override
  public StatisticsUnit createFilter() {
    return StatisticsUnit.TIME;
  }

  @Override
  public HotSpotType createSummary() {
    return HotSpotType.TIMES;
  }

  @Override
  public ThreadSelection createActionTarget() {
    // Each call builds a fresh ThreadSelection around the stored selection object.
    return new ThreadSelection(threadSelection);
  }

  public Set<ThreadRecord> getSelectedThreads() {
    return bookmarks;
  }

  public CallTreeScope getThreadStatus() {
    return threadStatus;
  }

  public Object getThreadSelection() {
    return threadSelection;
  }

  @Override
  public boolean hasChildren() {
    // Always false, so this item never shows child items of its own in the view tree.
    return false;
  }

  protected HotSpotBacktraceModel createSelfRow(CallTreeNode2 treeNode, ThreadTreeModel model) {
    return new HotSpotBacktraceModel(treeNode, model);
  }

  protected CallTreeNodeText createTotalRow(CallTreeNode2 treeNode, ThreadTreeModel model) {
    return new CallTreeNodeText(treeNode, model);
  }

  @Override
  public CallTreeNode createTreeNode(CallTreeNode2 treeNode, ThreadTreeModel model, boolean hotspot) {
    // A hotspot request gives a HotSpotBacktraceModel row through createSelfRow, and any other
    // request gives a CallTreeNodeText row through createTotalRow. Both factories are protected,
    // so subclasses can swap either row type.
    return hotspot ? createSelfRow(treeNode, model) : createTotalRow(treeNode, model);
  }

  @Override
  public ScaledViewSettings buildView(ViewSettings settings, boolean hotSpot) {
    // Keeps separate scaled view settings for the hotspots view and the invocation tree, picked by
    // the same flag as the row type.
    return hotSpot ? settings.getHotspotsView() : settings.getInvocationView();
  }

  @Override
  public ConfigurableViewPanel createDetailPanel(FrontendContext context, boolean hotSpot) {
    // A new panel is created on every call, so no panel state is shared between calls.
    return hotSpot ? new HotSpotSettingsPanel(context) : new CallTreeSettingsDialog(context);
  }

  @Override
  public TreeCellRenderer createCellRenderer(CallTreeContext context) {
    return new CallTreeLegend(context);
  }

  @Override
  public String getAlertMessage() {
    // Returns the self-times label, while getSubtitle returns the matching total-times label.
    return CommonMessages.getString("hotspot.type.self.times");
  }

  @Override
  public String getSubtitle() {
    return CommonMessages.getString("hotspot.type.total.times");
  }

  @Override
  public String getTitle() {
    // The inherited isExpandable decides the wording: the invocations column when it is true, the
    // events column otherwise. getDescription follows the same rule for the abbreviation.
    return isExpandable() ? FrontendMessages.getMessage("invocations.column") : FrontendMessages.getMessage("events.column");
  }

  @Override
  public String getDescription() {
    return isExpandable() ? FrontendMessages.getMessage("invocations.abbreviation") : FrontendMessages
        .getMessage("events.abbreviation");
  }

  @Override
  public void addParameters(List<ItemDescriptor> list) {
    // The legend gets the current status before it is attached as the renderer of the
    // thread-status row.
    ThreadStatusLegend statusLegend = new ThreadStatusLegend();
    statusLegend.setStatus(threadStatus);
    list.add(
        new ItemDescriptor(FrontendMessages.getMessage("thread.selection.parameter.label"),
            "threadSelection", ThreadCellRenderer.getLabel(threadSelection),
            ThreadCellRenderer.getIcon(threadSelection)));
    list.add(new ItemDescriptor(FrontendMessages.getMessage("thread.status.parameter.label"),
        "threadStatus", threadStatus.getDisplayName(), statusLegend));
    // The inherited parameters are appended after the two thread rows, so thread selection and
    // then thread status come first in the list.
    super.addParameters(list);
  }

  public abstract TimesNode copyWith(DefaultMutableTreeNode table, List<ObjectLocation> list,
      Node2 node2, ActionContext
      context);

  /**
   * Copies this item's tracking state and the target from its settings onto the request. It
   * returns the same instance, and the generic type keeps the caller's request subtype for
   * chaining.
   */
  protected <T extends AbstractRequest2> T applyContext(T request) {
    request.withTracking(getStateHolder());
    request.setTarget(getSettings().getTarget());
    return request;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof check lets instances of different TimesNode subclasses compare equal when the
    // inherited state and all three thread parameters match.
    if (!(o instanceof TimesNode)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    final TimesNode timesNode = (TimesNode) o;

    if (!Objects.equals(bookmarks, timesNode.bookmarks)) {
      return false;
    }
    // Identity comparison, so two equal but distinct status objects make the nodes unequal.
    if (threadStatus != timesNode.threadStatus) {
      return false;
    }
    if (!Objects.equals(threadSelection, timesNode.threadSelection)) {
      return false;
    }

    return true;
  }

  @Override
  public TreeNodeItem withNodes(DefaultMutableTreeNode table, List list, Node2 node2,
      ActionContext context) {
    // The raw list is passed through unchecked to the subclass copy.
    return copyWith(table, list, node2, context);
  }
}
