/*
 * Holds the settings of one hotspot analysis (selection, method lists, aggregation, view, filters,
 * model, probe, sorting and options) and gives default behaviour that concrete hotspot types
 * override. Its abstract methods define how each type queries data and turns it into tree nodes,
 * table models, renderers and detail models. The constructor fills its own filter set from the
 * argument and works out the visible methods, and withContext or withDefaultView produce a new
 * instance for another selection. addActions and addAction build the analyze actions for a result
 * view, and getMethodsFor extends the method list when another method is selected. Two instances
 * are equal only when selection, tree options, visible methods, columns, node name, sorting,
 * aggregation, view, filters, model, probe and options all match; the method list, events,
 * duration and parent are not compared.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.frontend.analysis.view.ViewHolder;
import com.zendeno.agent.probe.spi.ProbeDefinition;
import com.zendeno.core.heap.CallTreeData;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.SessionContext;
import com.zendeno.core.source.query.FilterSet;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.query.QueryUpdate;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.table.models.TableModel2;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.FilterView;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.stacktrace.Sorting;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.ui.view.stack.StackNode;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.analysis.view.CallTreeAnalysis;
import com.zendeno.frontend.views.calltree.details.DetailsModel;
import com.zendeno.frontend.views.calltree.details.DetailsNode;
import com.zendeno.frontend.views.calltree.details.DetailsOptions;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.views.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.calltree.node.CountType;
import com.zendeno.frontend.calltree.node.NodeHelper;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.views.calltree.node.columns.ColumnSet;
import com.zendeno.frontend.tree.hidden.HiddenNodeKey;
import com.zendeno.frontend.views.calltree.trace.AbstractTraceToggleAction;
import com.zendeno.model.ModelNode;
import com.zendeno.model.Probe2;
import com.zendeno.model.values.CellValue;
import com.zendeno.config.option.ScaleRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public abstract class HotspotBase {

  /**
   * View action options; getShowsTotals on it decides whether getMethodsFor adds the selected
   * method.
   */
  private final ViewActionOptions tree;
  /**
   * Node the analysis was started from; getSelectedMethod and getMethodsFor only use it when it is
   * an ActionNode.MethodNode.
   */
  private final ActionNode selectionPath;
  
  /**
   * Returned by getMethodsFor, either as is or as the base of a larger copy.
   */
  private final List<ObjectLocation> methods;
  
  /**
   * The given visible methods or, if none are given, the call tree methods of the model
   * combined with {@link #methods}.
   */
  private final List<ObjectLocation> visibleMethods;
  
  /**
   * Taken from the model's column set once, in the constructor; TimedHotspot.configure passes its
   * query columns to each query.
   */
  private final ColumnSet columns;
  private final String nodeName;
  private final Sorting sorting;
  private final AggregationLevel aggregation;
  private final ViewHolder view;
  private Options options;
  private final List<HiddenNodeKey> events;
  private final long duration;
  
  /**
   * An instance owned by this object and filled through copyFrom in the constructor, so the field
   * is never null and equals can call it directly.
   */
  private final FilterSet filters = new FilterSet();
  private final ProfileModel model;
  private final ProbeDefinition probe;

  /**
   * Only stored and returned by getParent.
   */
  private AbstractTraceToggleAction parent;
  
  public HotspotBase(ActionNode actionNode, ViewActionOptions tree, List<ObjectLocation> methods, List<ObjectLocation> visibleMethods, AggregationLevel aggregation,
      ViewHolder view, FilterSet filters, ProfileModel model, ProbeDefinition probe, String nodeName, Sorting sorting, Options options,
      List<HiddenNodeKey> events, long duration, AbstractTraceToggleAction parent) {
    this.selectionPath = actionNode;
    this.tree = tree;
    this.methods = methods;
    this.aggregation = aggregation;
    this.view = view;
    this.options = options;
    this.events = events;
    this.duration = duration;
    this.parent = parent;
    // The argument is not stored; its content goes into the field's own FilterSet instance.
    this.filters.copyFrom(filters);
    this.model = model;
    this.probe = probe;
    // The model must not be null here, since its column set is read at once.
    this.columns = model.getColumnSet();
    this.nodeName = nodeName;
    this.sorting = sorting;
    // Example: with visibleMethods null, call tree methods [a] and methods [b] give [a, b]; if
    // both lists are null or empty the field ends up null.
    this.visibleMethods = visibleMethods != null ? visibleMethods : mergeMethods(model.getCallTreeMethods(), methods);
  }

  /**
   * Concatenates both lists. Returns null if the result is empty.
   */
  protected static List<ObjectLocation> mergeMethods(List<ObjectLocation> callTreeMethods, List<ObjectLocation> analysisMethods) {
    // Call tree methods come first, then the analysis methods; duplicates are kept.
    List<ObjectLocation> result = new ArrayList<>();
    if (callTreeMethods != null) {
      result.addAll(callTreeMethods);
    }
    if (analysisMethods != null) {
      result.addAll(analysisMethods);
    }
    // An empty result is turned into null, so a caller gets either null or a non-empty list.
    if (result.isEmpty()) {
      result = null;
    }
    return result;
  }
  
  public ActionNode getSelectionPath() {
    return selectionPath;
  }

  public ViewActionOptions getTree() {
    return tree;
  }

  public AggregationLevel getAggregation() {
    return aggregation;
  }

  public ProbeDefinition getProbe() {
    return probe;
  }
  
  public String getNodeName() {
    return nodeName;
  }
  
  public Sorting getSorting() {
    return sorting;
  }
  
  public Options getOptions() {
    return options;
  }
  
  public List<HiddenNodeKey> getEvents() {
    return events;
  }
  
  public long getDuration() {
    return duration;
  }
  
  public List<ObjectLocation> getMethods() {
    return methods;
  }

  public List<ObjectLocation> getVisibleMethods() {
    return visibleMethods;
  }

  public ViewHolder getView() {
    return view;
  }

  /**
   * Adds the data action. If it needs a view action, the matching action of the analyze menu is set on it
   * and the data action is only added if such an action exists.
   */
  protected void addAction(List<ResultViewAction> target, ResultDataAction element, ResultViewAction original) {
    // A data action that needs a view action is dropped without notice when the chart has no
    // matching action.
    if (element.needsViewAction()) {
      // The subclass flag is false, so only an action whose class is exactly the data action's
      // class matches.
      ResultViewAction action = original.getFrame().getChart().findAction(element.getClass(), false);
      if (action != null) {
        element.setViewAction(action);
        target.add(element);
      }
    } else {
      target.add(element);
    }
  }
  
  /**
   * Adds the parameters that define the hotspot. Subclasses should override this method, add their parameters
   * and finish by calling super().
   */
  public void addParameters(List<ItemDescriptor> parameters, SessionContext probe) {
    // Base parameter entry; subclasses add theirs first and then call this, so the aggregation
    // level ends the list, and aggregation must not be null.
    parameters.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", aggregation.getLabel()));
  }
  
  public void applyStyle(SessionManager session) {
  }
    
  public void applyConfig(CallTreeModel callTreeModel) {
  }

  public boolean isVisible() {
    return true;
  }

  public ProfileModel getModel() {
    return model;
  }

  public void attachView(FrontendFrame mainFrame) {
    mainFrame.getSessionView().getViewSelector().select(getView());
  }

  public FilterSet getFilters() {
    return filters;
  }

  public ColumnSet getColumns() {
    return columns;
  }
  
  public String localize(String methodName) {
    return methodName;
  }
  
  public Icon getIcon(String fqn) {
    return null;
  }

  public SessionManager createSelector(CallTreeAnalysis<?,?> tree) {
    return new FilterView(tree.getViewModel());
  }

  public boolean isSupported(String methodFqn) {
    return true;
  }

  public boolean isRestricted() {
    return false;
  }

  public String getDefaultNodeName() {
    return CallTreeNode.DEFAULT_NAME;
  }

  public boolean isAccepted(String methodFqn) {
    // A null probe or one that is not a ViewFilter fails instanceof, so every method is accepted
    // then.
    if (probe instanceof ViewFilter) {
      return ((ViewFilter) probe).accepts(methodFqn);
    }
    return true;
  }

  public boolean isExportable() {
    return true;
  }

  public void addActions(List<ResultViewAction> actions, CallTreeAnalysis<?, ?> tree, ResultViewAction original, boolean timed) {
    // Order of the list: the tree's own analyze actions first, then flame graph, collapse
    // recursions, the two cumulated call actions and inline async.
    tree.addAnalyzeActions(actions);
    if (tree.supportsFlameGraph()) {
      actions.add(new FlameGraphAction());
    }
    if (tree.supportsCollapseRecursions()) {
      actions.add(new CollapseRecursionsAction());
    }
    if (tree.supportsCumulatedOutgoingCalls()) {
      // The cumulated actions go through addAction, so they only appear when the chart has a
      // matching view action.
      addAction(actions, new CumulatedOutgoingCallsAction(timed), original);
    }
    if (tree.supportsCumulatedIncomingCalls()) {
      addAction(actions, new CumulatedIncomingCallsAction(timed), original);
    }
    if (tree.supportsInlineAsync()) {
      // Which inline async action is added depends on whether the tree shows hot spots.
      actions.add(tree.isHotSpots() ? new InlineAsyncHotSpotsAction() : new InlineAsyncExecutionsAction());
    }
  }
  
  /**
   * Returns the selected method.
   */
  public ObjectLocation getSelectedMethod() {
    // A null selection also fails this check and ends in the IllegalStateException below.
    if (selectionPath instanceof ActionNode.MethodNode) {
      return ((ActionNode.MethodNode) selectionPath).getMethod();
    }
    throw new IllegalStateException("Selection path is not of type Method");
  }
  
  public abstract boolean isTimed();

  public abstract StatisticsUnit getMeasureType();

  public abstract CountType getDataType();
  
  public abstract ThreadSelection getFilter();
  
  /**
   * Returns the model for the details of this type of hotspot.
   */
  public abstract DetailsModel createDetailsModel(
      DetailsNode node, 
      ScaleRules scaleRules,
      DetailsOptions options);
  
  public abstract boolean isCountBased();
  
  public abstract String getColumnTitle();
  
  public abstract String getColumnAbbreviation();

  public abstract boolean isExpandable();
  
  public abstract CallTreeData createQuery(ProfileSource profileSource, Consumer<QueryUpdate<?>> monitor);
  
  public abstract CallTreeNode createModel(CallTreeData node, CallTreeModel model, boolean timed);
  
  public abstract CellValue getValue(ModelNode modelNode, boolean timed);

  public abstract TableModel2 createTableModel(FrontendFrame frame, boolean timed);
  
  public abstract TreeCellRenderer createRenderer(CallTreeView treeView);
  
  public abstract String getSelfLabel();
  
  public abstract String getTotalLabel();
  
  public abstract HotspotBase withContext(ActionNode actionNode, List<ObjectLocation> methods,
      ViewHolder view, ViewActionOptions tree);

  public void onAttach(FrontendFrame frame) {
  }

  public List<ObjectLocation> getMethodsFor(ActionNode actionNode) {
    // Example: totals are shown, this hotspot was started on method A and the node is method B,
    // which does not match A; the result is a new list of the methods plus A. In all other cases
    // the methods field itself is returned, not a copy.
    if (tree.getShowsTotals() && selectionPath instanceof ActionNode.MethodNode) {
      ActionNode.MethodNode thisMethod = (ActionNode.MethodNode) selectionPath;
      if (actionNode instanceof ActionNode.MethodNode) {
        ActionNode.MethodNode otherMethod = (ActionNode.MethodNode) actionNode;
        if (!thisMethod.matches(otherMethod)) {
          List<ObjectLocation> result = new ArrayList<>(methods);
          result.add(thisMethod.getMethod());
          return result;
        }
      }
    }
    return methods;
  }
  
  public boolean isHighlighted() {
    return false;
  }

  public boolean isAutoExpand() {
    return true;
  }

  public boolean isExpanded() {
    // getSelectedFilter casts the view content to ViewCardPanel, so another content type throws
    // ClassCastException; a panel that is not a CallTreeAnalysis, or null, counts as expanded.
    ViewPanel panel = getSelectedFilter();
    return panel instanceof CallTreeAnalysis ? ((CallTreeAnalysis) panel).isTreeExpanded() : true;
  }

  public String getTooltip() {
    return null;
  }

  public boolean isRefreshable() {
    return true;
  }

  protected ViewPanel getSelectedFilter() {
    ViewPanel.ViewCardPanel panel = (ViewPanel.ViewCardPanel) getView().getContent();
    return panel.getSelectedPanel();
  }

  public HotspotBase withDefaultView(ActionNode actionNode, List<ObjectLocation> methods, ViewActionOptions tree) {
    // Keeps this hotspot's view and only swaps selection, methods and tree options.
    return withContext(actionNode, methods, getView(), tree);
  }

  public Probe2 resolveFilter(NodeHelper node) {
    // Only a node whose parent is a StackNode yields a probe, built from that stack node's data; a
    // null node or any other parent gives null.
    if (node != null && node.getParent() instanceof StackNode) {
      StackNode stackNode = (StackNode) node.getParent();
      return Probe2.create(stackNode.getData());
    }
    return null;
  }
  
  public AbstractTraceToggleAction getParent() {
    return parent;
  }

  public String getHelpText() {
    return null;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof HotspotBase)) {
      return false;
    }
    HotspotBase other = (HotspotBase) obj;
    if (!Objects.equals(selectionPath, other.selectionPath)) {
      return false;
    }
    if (!Objects.equals(tree, other.tree)) {
      return false;
    }
    if (!Objects.equals(visibleMethods, other.visibleMethods)) {
      return false;
    }
    if (!Objects.equals(columns, other.columns)) {
      return false;
    }
    if (!Objects.equals(nodeName, other.nodeName)) {
      return false;
    }
    if (!Objects.equals(sorting, other.sorting)) {
      return false;
    }
    // Aggregation is compared by reference, not with equals.
    if (aggregation != other.aggregation) {
      return false;
    }
    if (!Objects.equals(view, other.view)) {
      return false;
    }
    // filters is never null, so equals is called on it directly.
    if (!filters.equals(other.filters)) {
      return false;
    }
    if (!Objects.equals(model, other.model)) {
      return false;
    }
    if (!Objects.equals(probe, other.probe)) {
      return false;
    }
    if (!Objects.equals(options, other.options)) {
      return false;
    }
    return true;
  }

}
