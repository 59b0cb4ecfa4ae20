/*
 * Extends the hotspot base for time-measured hotspots that also carry a thread scope: a set of
 * threads, a thread status and a thread selection object. A timed flag passed in by the caller
 * picks between time and count variants of the tree nodes, cell values and table models. The
 * measure type is TIME and the data type is TIMES. The parameter list shows thread selection and
 * thread status before the base's aggregation entry. configure applies the shared filters and
 * query columns to a query, and equality adds the three thread fields to the base comparison.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.frontend.analysis.view.ViewHolder;
import com.zendeno.agent.probe.spi.ProbeDefinition;
import com.zendeno.core.heap.CallTreeData;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.source.SessionContext;
import com.zendeno.core.source.query.FilterSet;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.query.Query;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.table.models.CountsTableModel;
import com.zendeno.frontend.table.models.TableModel2;
import com.zendeno.frontend.table.models.TimesTableModel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.Sorting;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.ui.view.threads.ThreadStatusIcon;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.hotspots.HotSpotInvocationNode;
import com.zendeno.frontend.calltree.CallTreeLegend;
import com.zendeno.frontend.views.calltree.invocations.InvocationCountNode;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.views.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.calltree.node.CountType;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.tree.hidden.HiddenNodeKey;
import com.zendeno.frontend.views.calltree.trace.AbstractTraceToggleAction;
import com.zendeno.model.ModelNode;
import com.zendeno.model.values.CellValue;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.tree.TreeCellRenderer;

public abstract class TimedHotspot extends HotspotBase {
  private final CallTreeScope threadStatus;
  /**
   * Untyped; it is wrapped by getFilter and passed to ThreadCellRenderer for the parameter's text
   * and icon.
   */
  private final Object threadSelection;
  private final Set<ThreadRecord> threads;
  
  public TimedHotspot(ActionNode actionNode, ViewActionOptions tree, List<ObjectLocation> methods, List<ObjectLocation> visibleMethods, AggregationLevel aggregation, 
      Set<ThreadRecord> threads, CallTreeScope threadStatus, Object threadSelection,
      ViewHolder view, FilterSet filters, ProfileModel model, ProbeDefinition probe, String nodeName, Sorting sorting, Options options,
      List<HiddenNodeKey> events, long duration, AbstractTraceToggleAction parent) {
    // The base constructor copies the filters and may work out the visible methods from the model.
    super(actionNode, tree, methods, visibleMethods, aggregation, view, filters, model, probe, nodeName, sorting, options, events, duration, parent);
    this.threads = threads;
    this.threadStatus = threadStatus;
    this.threadSelection = threadSelection;
  }
  
  @Override
  public StatisticsUnit getMeasureType() {
    return StatisticsUnit.TIME;
  }
  
  /**
   * Redeclared abstract, so each concrete subclass must still say whether it is timed.
   */
  @Override
  public abstract boolean isTimed();

  @Override
  public ThreadSelection getFilter() {
    // A new ThreadSelection wrapping the same selection object is made on each call.
    return new ThreadSelection(threadSelection);
  }
  
  public Set<ThreadRecord> getThreads() {
    return threads;
  }

  public CallTreeScope getThreadStatus() {
    return threadStatus;
  }
  
  public Object getThreadSelection() {
    return threadSelection;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public CallTreeNode createModel(CallTreeData node, CallTreeModel model, boolean timed) {
    // timed true gives a HotSpotInvocationNode, false an InvocationCountNode; both go through
    // protected hooks that subclasses can override.
    return timed ? createTimesModel(node, model) : createCountModel(node, model);
  }
  
  protected HotSpotInvocationNode createTimesModel(CallTreeData node, CallTreeModel model) {
    return new HotSpotInvocationNode(node, model);
  }
  
  protected InvocationCountNode createCountModel(CallTreeData node, CallTreeModel model) {
    return new InvocationCountNode(node, model);
  }

  @Override
  public CellValue getValue(ModelNode modelNode, boolean timed) {
    // Same switch as createModel: time value when timed, count value otherwise.
    return timed ? modelNode.getTimeValue() : modelNode.getCountValue();
  }

  @Override
  public TableModel2 createTableModel(FrontendFrame frame, boolean timed) {
    return timed ? new TimesTableModel(frame) : new CountsTableModel(frame);
  }

  @Override
  public TreeCellRenderer createRenderer(CallTreeView treeView) {
    return new CallTreeLegend(treeView);
  }
  
  @Override
  public String getSelfLabel() {
    return CommonViewsMessages.getString("hotspot.type.self.times");
  }
  
  @Override
  public String getTotalLabel() {
    return CommonViewsMessages.getString("hotspot.type.total.times");
  }

  @Override
  public CountType getDataType() {
    return CountType.TIMES;
  }

  @Override
  public String getColumnTitle() {
    // Count-based hotspots title the column as invocations, all others as events; the abbreviation
    // below follows the same rule.
    if (isCountBased()) {
      return FrontendMessages.getMessage("invocations.column");
    }
    return FrontendMessages.getMessage("events.column");
  }

  @Override
  public String getColumnAbbreviation() {
    if (isCountBased()) {
      return FrontendMessages.getMessage("invocations.abbreviation");
    }
    return FrontendMessages.getMessage("events.abbreviation");
  }

  @Override
  public void addParameters(List<ItemDescriptor> parameters, SessionContext probe) {
    // The local icon shares the field's name, so the field is reached through this below.
    ThreadStatusIcon threadStatus = new ThreadStatusIcon();
    threadStatus.setThreadState(this.threadStatus);
    parameters.add(new ItemDescriptor(FrontendMessages.getMessage("thread.selection.parameter.label"), "threadSelection",
        ThreadCellRenderer.text(threadSelection, probe, false), ThreadCellRenderer.iconFor(threadSelection)));
    // threadStatus must not be null, since its label is read here.
    parameters.add(new ItemDescriptor(FrontendMessages.getMessage("thread.status.parameter.label"), "threadStatus",
        this.threadStatus.getLabel(), threadStatus));
    // Called last, as the base requires, so the list reads thread selection, thread status, then
    // aggregation level.
    super.addParameters(parameters, probe);
  }
  
  @Override
  public abstract TimedHotspot withContext(ActionNode actionNode, List<ObjectLocation> methods,
      ViewHolder view, ViewActionOptions tree);
  
  /**
   * Applies the filters and the query columns of this hotspot to the query.
   */
  protected <T extends Query> T configure(T query) {
    // The query is changed in place and returned, so it can be built and configured in one
    // expression inside createQuery.
    query.setFilters(getFilters());
    query.setColumns(getColumns().getQueryColumns());
    return query;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // A plain HotspotBase fails this check even when its base fields match.
    if (!(obj instanceof TimedHotspot)) {
      return false;
    }
    TimedHotspot other = (TimedHotspot) obj;
    if (!super.equals(other)) {
      return false;
    }
    if (!Objects.equals(threads, other.threads)) {
      return false;
    }
    // Thread status is compared by reference, not with equals.
    if (threadStatus != other.threadStatus) {
      return false;
    }
    if (!Objects.equals(threadSelection, other.threadSelection)) {
      return false;
    }
    return true;
  }
  
}
