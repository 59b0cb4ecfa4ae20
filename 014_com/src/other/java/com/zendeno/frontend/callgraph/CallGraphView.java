/*
 * Shows recorded method calls as an interactive graph, with a thread filter panel above it and a
 * vertical toolbar on its left. setData installs the call data and resets the three lookup maps;
 * showSummary, selectMethod and handleAction then call rebuildGraph, which fills a GraphUpdater
 * through addNodesAndEdges, commits it, and recolors nodes by value and edges against their
 * heaviest sibling. vertexByNodeId, vertexByMethod and edgeByKey are shared by every builder,
 * remover and GraphUpdater.computeStates and must be kept in step. Each MethodEdge's algo data is
 * TRUE while the edge is shown and FALSE otherwise, which stops an edge from being added twice.
 * setData must run before any rebuild, because vertexByMethod, edgeByKey and graphData stay null
 * until then.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.MenuAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.ToolbarButtons;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.util.ColorFormat;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.core.util.collections.IdUtils;
import com.zendeno.core.util.collections.ValueSummary;
import com.zendeno.core.util.collections.lists.Collector;
import com.zendeno.core.util.collections.lists.ValueCollector;
import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.ClassMap;
import com.zendeno.core.util.collections.sets.LongKeyIndex;
import com.zendeno.core.util.collections.sets.LongKeySet;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.frontend.widgets.StackFrameRenderer.RenderOptions;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.graph.actions.ExpandableNodeAction;
import com.zendeno.frontend.graph.actions.ExpansionState;
import com.zendeno.frontend.graph.actions.FindAction;
import com.zendeno.frontend.graph.actions.FitContentAction;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.frontend.graph.actions.GraphEdit;
import com.zendeno.frontend.graph.actions.GraphToggleAction;
import com.zendeno.frontend.graph.actions.LayoutAction;
import com.zendeno.frontend.ui.widgets.graph.ZoomAction;
import com.zendeno.frontend.ui.widgets.graph.ZoomResetAction;
import com.zendeno.frontend.graph.actions.LayoutListener;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.selector.threads.ThreadStatusColorRenderer;
import com.zendeno.frontend.ui.widgets.tree.actions.ShowSourceAction;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.views.calltree.panels.model.TreeNodeModel;
import com.zendeno.frontend.views3.FilterPanel;
import com.zendeno.frontend.views.graphs.callgraph.actions.CollapseAction;
import com.zendeno.frontend.views.graphs.callgraph.actions.DefaultNodeAction;
import com.zendeno.frontend.views.graphs.callgraph.actions.ExpandAction;
import com.zendeno.frontend.views.graphs.callgraph.actions.GraphModeAction;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.view.config.option.TimeUnit2;

import d.j.bf;
import d.j.bo;
import d.j.dr;
import d.j.gt;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Implements LayoutListener so that picking a layout action reaches onLayoutSelected, which keeps
 * the layouter, the radio menu and the edge threshold in step.
 */
public class CallGraphView extends GraphComponent
  implements LayoutListener
{
  /**
   * Shared by the inner ShowSourceActionImpl and ShowBytecodeAction classes, so each icon is
   * loaded once per class rather than once per view.
   */
  private static final ImageIcon SOURCE_ICON = IconLoader.load("source_16.png");
  private static final ImageIcon BYTECODE_ICON = IconLoader.load("bytecode_16.png");

  private FilterPanel threadSelection;
  private ViewHost owner;
  private AbstractStateContainer graphData;
  /**
   * Maps a method id (MethodInfo2.getId()) to its displayed vertex. resolveNode adds entries
   * lazily, and removeNodeFromGraph and computeStates remove them. setData replaces the map, so
   * ids from an earlier data set are dropped.
   */
  private TLongObjectHashMap<d.c.r> vertexByNodeId = new TLongObjectHashMap();
  /**
   * Reverse of vertexByNodeId: it maps a vertex back to its MethodNode. It stays null until
   * setData runs, and it is used for labels, tooltips, the selected method and removal.
   */
  private HashMap<d.c.r,MethodNode<MethodInfo2>> vertexByMethod;
  /**
   * Maps each model edge object to the MethodEdge whose value colors and labels it. An edge that
   * is missing from this map gets no label and no tooltip text.
   */
  private HashMap<d.c.f,MethodEdge<MethodInfo2>> edgeByKey;
  /**
   * When true, node colors use getValue(); otherwise they use getSelfValue().
   */
  private boolean useTotalValue = false;

  /**
   * When true, the color scale's maximum is taken over every node in graphData; when false, it is
   * taken only over the nodes currently in vertexByNodeId.
   */
  private boolean scaleToAllNodes = false;
  public static final Icon LAYOUT_ICON = IconLoader.load("layouter_16.png");

  private static final Color HOT_COLOR = new Color(219, 51, 36);

  /**
   * Eleven colors, indexed by colorForRatio from round(ratio * 10). Index 0 is the light gray used
   * for cold nodes, and index 10 is HOT_COLOR.
   */
  private static final Color[] HEAT_COLORS = { new Color(229, 229, 229), new Color(224, 201, 192), new Color(224, 182, 167), new Color(223, 166, 148), 
  new Color(223, 149, 129), new Color(222, 134, 113), new Color(222, 122, 99), new Color(222, 104, 81), new Color(221, 88, 65), new Color(220, 71, 50), 
  HOT_COLOR };

  /**
   * Index 0 is the default edge color, 1 is the middle band and 2 is the hottest band, as chosen
   * in updateEdgeColors.
   */
  private static final Color[] EDGE_COLORS = { Color.DARK_GRAY, new Color(162, 75, 81), HOT_COLOR };
  private CollapseAction collapseAction;
  private ExpandAction expandAction;
  private DefaultNodeAction defaultAction;
  private RemoveNodeAction removeNodeAction;
  private RemoveUnconnectedAction removeUnconnectedAction;
  private RemoveOthersAction removeOthersAction;
  private Action showSourceAction;
  private Action showBytecodeAction;
  private ZoomAction zoomInAction;
  private ZoomAction zoomOutAction;
  private FitContentAction zoomFitAction;
  private ZoomResetAction zoomResetAction;
  private GraphModeAction graphModeAction;
  private FindAction fitAction;
  private LayoutAction layoutAction1;
  private LayoutAction layoutAction2;
  private LayoutAction layoutAction3;
  private LayoutAction layoutAction4;
  private ButtonGroup layoutGroup;
  private MenuAction layoutMenuButton;
  private Layouter layouter;
  /**
   * The percentage of a node's non-self value that an outgoing edge must reach to be drawn when
   * the node is only partially expanded. onLayoutSelected assigns it from the chosen layout's
   * type.
   */
  private float threshold;
  /**
   * Sum of all nodes' self values, computed in setData and forced to at least 1.
   */
  private long lastUpdateTime;
  /**
   * When true, each value in a node label is followed by its per-count average in brackets.
   */
  private boolean showCounts;
  /**
   * The options used to render node labels. Method aggregation and a newline separator give a
   * multi-line label. Its escape flag also serves as the show-labels switch read by isShowLabels.
   */
  private RenderOptions labelOptions = new RenderOptions().setKind(
    AggregationLevel.METHOD)
    .setPrefixSeparator(true).setEscape(true)
    .setSeparator("\n");

  /**
   * Actions are created first because createMenus and createToolBar read them. owner is assigned
   * before those two calls, which use its toolbar actions.
   */
  public CallGraphView(ViewHost owner) {
    super(owner, 1);
    this.collapseAction = new CollapseAction(this);
    this.expandAction = new ExpandAction(this);
    this.defaultAction = new DefaultNodeAction(this);
    this.removeNodeAction = new RemoveNodeAction(this); 
    this.removeUnconnectedAction = new RemoveUnconnectedAction(this);
    this.removeOthersAction = new RemoveOthersAction(this);
    this.showSourceAction = new ShowSourceActionImpl();
    this.showBytecodeAction = new ShowBytecodeAction();
    // The zoom factors 4/3 and 3/4 are reciprocals, so zooming in and then out returns to the same
    // scale.
    this.zoomInAction = new ZoomAction(this, 1.3333333333333333D);
    this.zoomOutAction = new ZoomAction(this, 0.75D);
    this.zoomFitAction = new FitContentAction(this);
    this.zoomResetAction = new ZoomResetAction(this);
    this.fitAction = new FindAction(this);
    // The four layout actions receive the type codes 1, 4, 2 and 3 in that order; getZoomInAction
    // through getZoomResetAction return them in the same order.
    this.layoutAction1 = new LayoutAction(this, 1);
    this.layoutAction2 = new LayoutAction(this, 4);
    this.layoutAction3 = new LayoutAction(this, 2);
    this.layoutAction4 = new LayoutAction(this, 3);
    this.owner = owner;
    // The filter panel is built from the owner's session frame and session model;
    // getAggregationLevel and getCountUnit later read the panel's current selection.
    this.threadSelection = new FilterPanel((SessionFrame)owner.getSessionFrame(), owner.getController().getSessionModel());
    this.graphModeAction = new GraphModeAction(owner);

    // The layouter keeps a reference to this view, and onLayoutSelected later hands it the chosen
    // LayoutAction.
    this.layouter = new Layouter(this);
    setLayouter(this.layouter);
    setAnimated(true);

    add(this.threadSelection, "North");

    bo graph = this.graphView.J();
    gt defaultNodeCell = graph.J();
    defaultNodeCell.g(defaultNodeCell.a() * 1.5D);

    graph.K().b(d.j.k.b);

    // Binds the DELETE key through the input and action maps under the key "remove", so pressing
    // it runs removeNodeAction on the current selection.
    this.graphView.w().getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "remove");
    this.graphView.w().getActionMap().put("remove", this.removeNodeAction);

    // Must come before createToolBar, because createMenus creates layoutMenuButton and
    // createToolBar dereferences it.
    createMenus();

    add(createToolBar(), "West");
  }

  public FindAction getFitAction()
  {
    return this.fitAction;
  }

  /**
   * Fills the context menu in display order: expand and collapse, the removal actions, source and
   * bytecode, graph-mode toggles, view-wide actions, zoom, layouts and search.
   */
  private void createMenus() {
    MenuBuilder menu = getMenuBuilder();

    menu.add(this.expandAction, MenuBuilder.DEFAULT_GROUP);
    menu.add(this.collapseAction, MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    menu.add(this.removeNodeAction, MenuBuilder.DEFAULT_GROUP);
    menu.add(this.removeUnconnectedAction, MenuBuilder.DEFAULT_GROUP);
    menu.add(this.removeOthersAction, MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    menu.add(this.showSourceAction, MenuBuilder.DEFAULT_GROUP);
    menu.add(this.showBytecodeAction, MenuBuilder.DEFAULT_GROUP);

    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    // The check box shares the graph mode action's button model, so its checked state follows
    // every other control bound to that model.
    JMenuItem graphButton = new JCheckBoxMenuItem(this.graphModeAction);

    graphButton.setModel(this.graphModeAction.getModel());
    menu.add(this.owner.getToolbarActions().getGraphToggleAction(), MenuBuilder.DEFAULT_GROUP);
    menu.add(graphButton, MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    menu.add(getViewActions().getCollapseAllAction(), MenuBuilder.DEFAULT_GROUP);
    menu.add(getViewActions().getExpandAllAction(), MenuBuilder.DEFAULT_GROUP);
    menu.add(this.fitAction, MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);

    JMenu zoomMenu = new KeyBindings("Zoom");
    zoomMenu.setIcon(IconLoader.defaultIcon);
    zoomMenu.add(this.zoomInAction);
    zoomMenu.add(this.zoomOutAction);
    zoomMenu.add(this.zoomResetAction);
    zoomMenu.add(this.zoomFitAction);
    menu.add(zoomMenu, MenuBuilder.DEFAULT_GROUP);

    // Putting the radio items in a ButtonGroup keeps at most one layout checked at a time;
    // selectLayout relies on this group to find the matching item.
    this.layoutGroup = new ButtonGroup();
    JMenu layoutMenu = new JMenu();
    this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(
      this.layoutAction1)));
    this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(
      this.layoutAction2)));
    this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(
      this.layoutAction3)));
    this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(
      this.layoutAction4)));

    addButtonGroupToMenu(menu, this.layoutGroup);

    // The toolbar's layout button opens this same JMenu, so the menu and the toolbar show one
    // shared set of radio items.
    this.layoutMenuButton = new MenuAction(layoutMenu, 0);
    this.layoutMenuButton.setEnabled(true);
    // Marks the first layout as chosen at start-up. This only sets the radio state and does not
    // call onLayoutSelected.
    selectLayout(this.layoutAction1);

    menu.add(getSearchAction(), MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
  }

  /**
   * Scans the group for the item whose action is the given layout and selects it. If no item
   * matches, the selection is left as it is.
   */
  private void selectLayout(LayoutAction layout) {
    Enumeration e = this.layoutGroup.getElements();
    while (e.hasMoreElements()) {
      // The cast holds because createMenus adds only JRadioButtonMenuItem instances to
      // layoutGroup.
      JRadioButtonMenuItem item = (JRadioButtonMenuItem)e.nextElement();

      if (layout == item.getAction()) 
      {
        this.layoutGroup.setSelected(item.getModel(), true);
        break;
      }
    }
  }

  @Override
  public void onLayoutSelected(LayoutAction layout)
  {
    // The layouter is told first; the radio item and the threshold are then updated to match the
    // same layout.
    this.layouter.setLayout(layout);

    selectLayout(layout);

    JComponent content = (JComponent)((SessionFrame)getFrontend()
      .getSessionFrame())
      .getContentComponent();

    // Repaints the whole session content area right away rather than queuing the repaint.
    content.paintImmediately(0, 0, content.getWidth(), 
      content.getHeight());

    // The layout type code is stored as the edge threshold used by addNodesAndEdges on later
    // expansions.
    setThreshold(layout.getLayoutType());
  }

  public GraphModeAction getGraphModeAction()
  {
    return this.graphModeAction;
  }

  /**
   * Builds a single-column panel: the MigLayout "wrap" with one column puts each button on its own
   * row, with no gap between rows.
   */
  private JComponent createToolBar() {
    JPanel toolbar = new JPanel(new MigLayout("insets 0 3 0 3, wrap", "[]", "[]0"));

    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.expandAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.collapseAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.removeNodeAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.removeUnconnectedAction.createButton(false)));
    // Six-pixel vertical struts separate the button groups.
    toolbar.add(createSpacer());

    toolbar.add(ToolbarButtons.wrap(this.owner.getToolbarActions().createToggleButton(false)));

    toolbar.add(createSpacer());
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.zoomInAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.zoomOutAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.zoomResetAction.createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.zoomFitAction.createButton(false)));
    toolbar.add(createSpacer());

    toolbar.add(ToolbarButtons.wrap((AbstractButton)getViewActions().getCollapseAllAction().createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)getViewActions().getExpandAllAction().createButton(false)));
    toolbar.add(ToolbarButtons.wrap((AbstractButton)this.fitAction.createButton(false)));
    toolbar.add(createSpacer());

    // The layout button opens the menu built in createMenus and replaces its icon and tooltip with
    // the layout ones.
    JToggleButton button = this.layoutMenuButton.createButton(false);

    button.setIcon(LAYOUT_ICON);
    button.setToolTipText("Select a layout for the reference graph");
    toolbar.add(ToolbarButtons.wrap(button));

    return toolbar;
  }

  private Component createSpacer() {
    return Box.createVerticalStrut(6);
  }

  public ViewHost getFrontend()
  {
    return this.owner;
  }

  /**
   * Appends rows for the filter panel's thread selection, thread status and aggregation level
   * after the inherited rows. The root section and the removed-method section are added only when
   * the panel returns a non-null thread list.
   */
  @Override
  public void addInfoRows(List infoRows)
  {
    super.addInfoRows(infoRows);

    // The renderer is given the status before it is stored in the thread status row.
    ThreadStatusColorRenderer renderer = new ThreadStatusColorRenderer(null, Color.BLACK);

    ThreadStatus2 status = this.threadSelection.getThreadStatus();
    Object threadSelection = this.threadSelection.getThread();

    AggregationLevel aggregationLevel = this.threadSelection
      .getAggregationLevel();

    renderer.applyStatus(status);

    java.util.List roots = this.threadSelection.getThreads();

    infoRows.add(new ActionDescriptor("Thread selection", 
      ThreadListRenderer.getLabel(threadSelection), 
      ThreadListRenderer.getIcon(threadSelection)));

    infoRows.add(new ActionDescriptor("Thread status", status
      .getIcon(), renderer));

    infoRows.add(new ActionDescriptor("Aggregation level", aggregationLevel
      .getIcon(), null));

    if (roots != null) {
      ResetRootPanel.addRootSection(infoRows, roots, 
        getSessionInfo());

      RemovedNodesPanel.addRemovedMethods(infoRows, 
        this.threadSelection.getTreeNode());
    }
  }

  /**
   * Clears the graph, rebuilds the layout, then calls graphView.b(0, 0) and graphView.F().
   */
  public void reload() {
    clearGraph();

    rebuildLayout();
    this.graphView.b(0, 0);
    this.graphView.F();
  }

  public FilterPanel getThreadPanel()
  {
    return this.threadSelection;
  }

  public boolean isUseTotalValue()
  {
    return this.useTotalValue;
  }

  public void setUseTotalValue(boolean useTotalValue)
  {
    this.useTotalValue = useTotalValue;
  }

  public boolean isScaleToAllNodes()
  {
    return this.scaleToAllNodes;
  }

  public void setScaleToAllNodes(boolean scaleNodes) {
    this.scaleToAllNodes = scaleNodes;
  }

  /**
   * Refreshes labels only when the flag really changes, so repeated calls with the same value do
   * no work.
   */
  public void setShowLabels(boolean showLabels) {
    if (isShowLabels() != showLabels) {
      this.labelOptions.setEscape(showLabels);

      refreshLabels();
    }
  }

  public boolean isShowLabels() {
    return this.labelOptions.isEscape();
  }

  /**
   * Stores the time unit used for node values in labelOptions and relabels only when the unit
   * differs.
   */
  public void setLabelMode(TimeUnit2 labelMode) {
    if (getLabelMode() != labelMode) {
      this.labelOptions.setSourceMode(labelMode);

      refreshLabels();
    }
  }

  public TimeUnit2 getLabelMode() {
    return this.labelOptions.getSourceMode();
  }

  /**
   * Installs a new call data set. All three maps are replaced, so vertices from the previous data
   * are no longer reachable through them.
   */
  public void setData(AbstractStateContainer graph, AggregationLevel aggregationLevel, Object selectedThreads, 
    ThreadStatus2 threadStatus, List<FilterItem> excludeChildren, TreeNodeModel excludeMethod, String rootDescription)
  {
    this.graphData = graph;
    this.vertexByNodeId = new TLongObjectHashMap();
    this.vertexByMethod = new HashMap<>();
    this.edgeByKey = new HashMap<>();

    // The filter selection and the graph clear are passed to SwingLafUtils.runOnEdt, while
    // rebuildLayout and the edge reset below run on the calling thread.
    SwingLafUtils.runOnEdt(() -> {
      this.threadSelection.setSelection(aggregationLevel, selectedThreads, threadStatus, excludeChildren, 
          excludeMethod, rootDescription);
      clearGraph();
    });

    rebuildLayout();

    // Resets every edge to FALSE, so none counts as shown and the next rebuild can add any of
    // them.
    for (MethodEdge edge : graph.getEdges()) {
      edge.setAlgoData(Boolean.FALSE);
    }
    this.lastUpdateTime = 0L;

    for (MethodNode method : graph.getNodes()) {
      this.lastUpdateTime += method.getSelfValue();
    }

    // A data set whose self values sum to 0 gets 1 instead, e.g. three nodes with self value 0
    // give lastUpdateTime = 1.
    if (this.lastUpdateTime == 0L)
      this.lastUpdateTime = 1L;
  }

  /**
   * Rebuilds around the summary's ids as roots, expanded partially against the threshold. A single
   * id is centered on; otherwise the view fits the graph bounds.
   */
  public void showSummary(ValueSummary summary)
  {
    rebuildGraph(summary, true, true, false);

    if (summary.size() == 1)
      highlightNode(summary.first().getKey());
    else {
      // For several nodes, the code centers on the middle of the graph's rectangle and shows it
      // with 50 pixels added on each side: bounds (100, 100, 400, 300) become (50, 50, 500, 400).
      Rectangle r = this.graphView.J().a();
      this.graphView.a(r.getCenterX(), r.getCenterY());
      this.graphView.a((int)r.getX() - 50, (int)r.getY() - 50, 
        (int)r.getWidth() + 100, (int)r.getHeight() + 100);
    }

    this.graphView.F();
  }

  /**
   * root adds the given ids together with their incoming edges, and includeMethods expands their
   * outgoing edges. addMethods lets an id whose node is already PARTIAl be expanded FULL, so a
   * second expand shows the edges the threshold had hidden.
   */
  public void rebuildGraph(ValueSummary newNodes, boolean root, boolean includeMethods, boolean addMethods)
  {
    LongKeySet newNodeIndex = new LongKeyIndex();
    ClassMap newExpansionState = new ClassMap<>();
    if (root) {
      newNodeIndex.addAll(newNodes);
    }
    if (includeMethods) {
      newNodes.forEach(key -> {
        // Expansion starts as PARTIAl, which filters outgoing edges by the threshold in
        // addNodesAndEdges.
        ExpansionState expandState = ExpansionState.PARTIAl;
        if (addMethods) {
          d.c.r vertex = (d.c.r)this.vertexByNodeId.get(key);
          if (vertex != null) {
            gt nodeCell = this.graphModel.l(vertex);
            if ((nodeCell instanceof GraphComponent.NodeView))
            {
              if (((GraphComponent.NodeView)nodeCell)
                .getExpansionState() == 
                ExpansionState.PARTIAl)
                expandState = ExpansionState.FULL;
            }
          }
        }
        // Every id in newNodes gets an entry, so the second pass of addNodesAndEdges visits each
        // of them.
        newExpansionState.put(key, expandState);
      });
    }

    GraphUpdater edit = new GraphUpdater();

    // Node and edge creation runs under runWithProgress. Its last argument is true when fewer than
    // 1000 ids are being processed.
    runWithProgress(
      () -> {
        addNodesAndEdges(edit, newNodeIndex, newExpansionState);
      }, 
      "Generating graph", newNodes
      .size() < 1000);

    // With a single id, that id becomes the edit's root, and computeStates selects its vertex when
    // the edit is applied.
    if (newNodes.size() == 1) {
      edit.setRoot(newNodes.first().getKey());
    }
    // Commit comes before recoloring and zooming, so the colors and bounds are computed over the
    // graph that includes the new nodes.
    commitEdit(edit);
    updateNodeColors();
    zoomToFit();
  }

  /**
   * Recolors every time and zooms to fit only when asked. The repaint is deferred through
   * IconLoader.runLater.
   */
  public void refreshView(boolean refresh) {
    updateNodeColors();
    if (refresh) zoomToFit();
    IconLoader.runLater(this.graphView::F);
  }

  /**
   * Turns fit-to-content on and calls graphView.a(0, 0, 0, 0) and graphView.G() before reading the
   * bounds with graphView.u().
   */
  private void zoomToFit()
  {
    setFitToContent(true);
    this.graphView.a(0, 0, 0, 0);
    this.graphView.G();
    // leave a 50 pixel margin around the graph bounds
    java.awt.Rectangle r = this.graphView.u();
    this.graphView.a((int)r.getX() - 50, (int)r.getY() - 50, 
      (int)r.getWidth() + 100, (int)r.getHeight() + 100);
  }

  /**
   * Works in two passes. The first adds every index id with its hidden incoming edges; the second
   * walks the expansion map and adds hidden outgoing edges, filtered by the threshold for PARTIAl
   * entries. Edges already TRUE are skipped, so no edge is added twice.
   */
  private void addNodesAndEdges(GraphUpdater edit, LongKeySet nodeIndex, ClassLookup<ExpansionState> edgeSelection)
  {
    // resolveNode creates a missing vertex and records the addition in the edit, so both endpoints
    // of an edge exist before addEdge is called.
    nodeIndex.forEach(key -> {
      d.c.r vertex = resolveNode(key, edit);
      MethodNode node = (MethodNode)this.graphData.getNodeMap().get(key);
      GraphComponent.NodeView cell = findNodeView(this.graphModel, vertex);
      // The cell is recorded in the edit before setExpanded changes it below.
      edit.putNodeState(Long.valueOf(key), cell);
      cell.setExpanded(true);
      // Only edges that are not shown and that end at this node are added here, i.e. its callers.
      for (MethodEdge edge : (List<MethodEdge>) node.getEdges()) {
        if ((Objects.equals(edge.getAlgoData(), Boolean.FALSE)) && 
          (((MethodInfo2)edge.getEndNode().getMethodDescriptor()).getId() == key)) {
          d.c.r start = resolveNode(((MethodInfo2)edge.getStartNode()
            .getMethodDescriptor()).getId(), edit);
          if (start != null) {
            addEdge(edit, vertex, edge, start);
          }
        }
      }
    });
    edgeSelection.forEach((key, expandState) -> {
      d.c.r vertex = resolveNode(key, edit);
      MethodNode node = (MethodNode)this.graphData.getNodeMap().get(key);
      GraphComponent.NodeView cell = findNodeView(this.graphModel, vertex);
      // rest is the node's value outside its own self value, e.g. value 1000 and self 200 give
      // rest 800.
      long rest = node.getValue() - node.getSelfValue();
      // The node is marked FULL unless at least one outgoing edge is held back by the threshold.
      ExpansionState newExpandState = ExpansionState.FULL;
      for (MethodEdge edge : (List<MethodEdge>) node.getEdges()) {
        // Only hidden edges that start at this node are candidates. For a PARTIAl node with rest
        // 800 and threshold 10, the cutoff is 80: an edge of 100 is added, and an edge of 50 is
        // skipped and leaves the node PARTIAl.
        if ((Objects.equals(edge.getAlgoData(), Boolean.FALSE)) && 
          (((MethodInfo2)edge.getStartNode().getMethodDescriptor()).getId() == key))
          if ((expandState != ExpansionState.PARTIAl) || 
            (edge.getValue() >= rest * this.threshold / 100.0F)) {
            d.c.r end = resolveNode(((MethodInfo2)edge
              .getEndNode().getMethodDescriptor()).getId(), edit);
            if (end != null) {
              addEdge(edit, end, edge, vertex);
            }
          } else {
            newExpandState = ExpansionState.PARTIAl;
          }
      }
      // As in the first pass, the cell is put into the edit before its expansion state is changed.
      edit.putNodeState(Long.valueOf(key), cell);

      cell.setExpansionState(newExpandState);
    });
  }

  /**
   * The argument order is end, data, start. The edge is flagged TRUE, given to the model as
   * (start, end), recorded in the edit and keyed in edgeByKey.
   */
  private void addEdge(GraphUpdater edit, d.c.r end, MethodEdge<MethodInfo2> data, d.c.r start)
  {
    data.setAlgoData(Boolean.TRUE);
    d.c.f edge = this.graphModel.a(start, end);
    edit.recordEdgeAddition(data);
    this.edgeByKey.put(edge, data);
  }

  @Override
  protected int indexOfLineBreak(String text)
  {
    // The value 10 is the newline character, matching the "\n" separator used in node labels; the
    // last newline in the text is returned.
    return text.lastIndexOf(10);
  }
  /**
   * The cast assumes every cell the model returns for a vertex here is a GraphComponent.NodeView.
   */
  private GraphComponent.NodeView findNodeView(bo model, d.c.r vertex) {
    return (GraphComponent.NodeView)model.l(vertex);
  }

  /**
   * The maximum starts at 1, so the division below never divides by zero even when every value is
   * 0 or negative.
   */
  private void updateNodeColors() {
    long maxValue = 1L;

    if (this.scaleToAllNodes) {
      for (MethodNode method : this.graphData.getNodes()) {
        long methodValue = this.useTotalValue ? method.getValue() : method.getSelfValue();
        if (methodValue > maxValue)
          maxValue = methodValue;
      }
    }
    else {
      // Without scaleToAllNodes, only displayed nodes set the maximum, so the hottest visible node
      // reaches the top color.
      for (TLongIterator it = this.vertexByNodeId.keySet().iterator(); it.hasNext(); ) {
        long methodId = it.next();

        MethodNode method = (MethodNode)this.graphData.getNodeMap().get(methodId);
        long methodValue = this.useTotalValue ? method.getValue() : method.getSelfValue();
        if (methodValue > maxValue) {
          maxValue = methodValue;
        }
      }
    }

    for (TLongObjectIterator it = this.vertexByNodeId.iterator(); it.hasNext(); ) {
      it.advance();

      d.c.r vertex = (d.c.r)it.value();
      MethodNode method = (MethodNode)this.graphData.getNodeMap().get(it.key());
      long methodValue = this.useTotalValue ? method.getValue() : method.getSelfValue();

      // Example: value 450 against maximum 1000 gives ratio 0.45, round(4.5) = 5 and
      // HEAT_COLORS[5].
      this.graphModel.l(vertex).a(
        colorForRatio((double) methodValue / maxValue));

      // Edges are recolored per vertex, right after that vertex gets its color.
      updateEdgeColors(this.graphModel, vertex);
    }
  }

  // colors the outgoing edges of a vertex relative to its heaviest outgoing edge
  private void updateEdgeColors(bo model, d.c.r vertex) {
    // The first loop counts the edges whose c() is this vertex and finds their largest value; the
    // second loop colors those same edges. Each such edge must have an entry in edgeByKey.
    long maxValue = 0L;
    long outEdges = 0L;

    for (d.c.g it = vertex.j(); it.d(); it.b()) {
      d.c.f outEdge = (d.c.f)it.h();

      if (outEdge.c() != vertex)
          continue;
      outEdges += 1L;
      MethodEdge edge = (MethodEdge)this.edgeByKey.get(outEdge);

      if (maxValue >= edge.getValue())
          continue;
      maxValue = edge.getValue();
    }

    for (d.c.g it = vertex.j(); it.d(); it.b()) {
      d.c.f outEdge = (d.c.f)it.h();

      if (outEdge.c() != vertex)
          continue;
      bf edgeView = model.k(outEdge);
      MethodEdge edge = (MethodEdge)this.edgeByKey.get(outEdge);
      Color color = EDGE_COLORS[0];
      // With three or more edges, more than 66% of the maximum is hot and more than 33% is middle.
      // Example: values 90, 40 and 20 give cutoffs 59 and 29, so 90 is hot, 40 is middle and 20
      // keeps the default. With exactly two edges, only values above half of the maximum get the
      // middle color; a single edge keeps the default.
      if (outEdges > 2L) {
        if (edge.getValue() > (long) (0.66D * maxValue))
          color = EDGE_COLORS[2];
        else if (edge.getValue() > (long) (0.33D * maxValue))
          color = EDGE_COLORS[1];
      }
      else if ((outEdges > 1L) && 
        (edge.getValue() > (long) (0.5D * maxValue))) {
        color = EDGE_COLORS[1];
      }

      edgeView.a(color);
    }
  }

  /**
   * Maps a ratio in 0..1 to one of the eleven heat colors. Any index outside 0..10 falls back to
   * index 0, e.g. ratio 1.2 gives 12 and then 0.
   */
  private Color colorForRatio(double ratio) {
    int i = (int)Math.round(ratio * 10.0D);
    if ((i >= HEAT_COLORS.length) || (i < 0)) i = 0;
    return HEAT_COLORS[i];
  }

  /**
   * Rebuilds the label and style of every node in graphData that has a vertex and a cell; nodes
   * that are not displayed are skipped.
   */
  private void refreshLabels()
  {
    bo model = this.graphView.J();
    for (MethodNode node : this.graphData.getNodes()) {
      d.c.r vertex = (d.c.r)this.vertexByNodeId.get(((MethodInfo2)node.getMethodDescriptor()).getId());
      if (vertex != null) {
        gt cell = model.l(vertex);
        if (cell != null) {
          setCellLabel(cell, buildNodeLabel(node));
          styleCell(cell);
        }
      }
    }
  }

  /**
   * Returns the existing vertex for an id or creates one labeled from graphData. A null edit, as
   * passed from computeStates, means the addition is not recorded.
   */
  private d.c.r resolveNode(long id, CallGraphView.GraphUpdater edit) {
    d.c.r vertex = (d.c.r)this.vertexByNodeId.get(id);

    if (vertex == null) {
      MethodNode node = (MethodNode)this.graphData.getNodeMap().get(id);

      vertex = createNode(buildNodeLabel(node));

      if (edit != null) {
        edit.addNode(Long.valueOf(((MethodInfo2)node.getMethodDescriptor())
          .getId()));
      }
      // The new vertex's cell is styled before the vertex is put into either map.
      styleCell(this.graphModel.l(vertex));

      this.vertexByNodeId.put(id, vertex);
      this.vertexByMethod.put(vertex, node);
    }

    return vertex;
  }

  /**
   * Produces the method line and then "total, self self", plus ", N inv." or ", N evt." when the
   * count is positive and the recording is not sampling.
   */
  private String buildNodeLabel(MethodNode<MethodInfo2> node)
  {
    StringBuilder label = new StringBuilder();
    appendMethod(label, node.getMethodDescriptor(), this.labelOptions);

    // Clamps the node in place before formatting: a negative self value becomes 0, and a total
    // below self is raised to self, e.g. self 300 with total 200 gives total 300.
    if (node.getSelfValue() < 0L) {
      node.setSelfValue(0L);
    }
    if (node.getValue() < node.getSelfValue()) {
      node.setValue(node.getSelfValue());
    }
    long count = node.getCount();
    label.append("\n");
    appendValueWithCount(label, node.getValue(), count);
    label.append(", ");
    appendValueWithCount(label, node.getSelfValue(), count);
    label.append(" self");
    if (count > 0L) {
      if (((SessionFrame)getFrontend().getSessionFrame()).getDisplayedConf().getRecordingType() != MethodRecordingType.SAMPLING) {
        label.append(", ");
        label.append(count);
        label.append(" ");
        label.append(getCountUnit());
      }
    }

    return label.toString();
  }

  /**
   * The bracketed average uses integer division, e.g. value 1000 over count 3 gives 333, formatted
   * with the automatic unit.
   */
  private void appendValueWithCount(StringBuilder label, long value, long count)
  {
    label.append(formatValue(value, this.labelOptions.getSourceMode()));
    if ((this.showCounts) && (count > 0L)) {
      label.append(" [");
      label.append(formatValue(value / count, TimeUnit2.AUTOMATIC));
      label.append("]");
    }
  }

  /**
   * A null method is rendered as "Filtered Calls", and a method without class data as its bare
   * name. All others go through StackFrameRenderer at the view's current aggregation level.
   */
  private void appendMethod(StringBuilder sb, MethodInfo2 method, RenderOptions options)
  {
    if (method == null) {
      sb.append("Filtered Calls");
    }
    else {
      ClassData type = method.getClassData();
      if (type == null) {
        sb.append(method.getMethodName());
      }
      else {
        StackFrameRenderer.renderFrameUsing(options.setKind(getAggregationLevel()), sb, type, method, 0, getSessionInfo());
      }
    }
  }

  /**
   * The id is assumed to be displayed; otherwise a null vertex is passed to centerOnNode.
   */
  private void highlightNode(long nodeId)
  {
    d.c.r node = (d.c.r)this.vertexByNodeId.get(nodeId);
    centerOnNode(node);
  }

  /**
   * Expandable actions rebuild the graph from the selected methods. The removal actions change the
   * graph and then refresh; the refresh zooms unless the action is a GraphToggleAction whose
   * getButtonSize returns false.
   */
  @Override
  protected void handleAction(d.c.r vertex, LinkedHashSet selection, Action action)
  {
    if ((action instanceof ExpandableNodeAction)) {
      ExpandableNodeAction nodeAction = (ExpandableNodeAction)action;
      // Selected vertices with no entry in vertexByMethod are skipped, so only mapped methods are
      // expanded.
      Collector methods = new ValueCollector();
      for (d.c.r node : (LinkedHashSet<d.c.r>) selection) {
        MethodNode method = (MethodNode)this.vertexByMethod.get(node);
        if (method != null) {
          methods.add(((MethodInfo2)method.getMethodDescriptor()).getId());
        }
      }
      // The action's isExpanded is passed as root and its isRecursive as includeMethods;
      // addMethods is true so partially expanded nodes can become fully expanded.
      rebuildGraph(methods, nodeAction.isExpanded(), nodeAction.isRecursive(), true);
    }
    else {
      if ((action instanceof RemoveNodeAction)) {
        CallGraphView.GraphUpdater edit = createUpdater();
        for (d.c.r node : (LinkedHashSet<d.c.r>) selection) {
          // All removals share one edit. The root flag is set only when exactly one node is
          // selected.
          removeNodeFromGraph(node, edit, selection.size() == 1);
        }
        commitEdit(edit);
      } else if ((action instanceof RemoveUnconnectedAction)) { removeUnconnectedNodes(selection);
      } else if ((action instanceof RemoveOthersAction)) removeOtherNodes(selection);
      refreshView(action instanceof GraphToggleAction ? ((GraphToggleAction)action).getButtonSize() : true);
    }
  }

  protected CallGraphView.GraphUpdater createUpdater()
  {
    return new GraphUpdater();
  }

  /**
   * Does nothing when the vertex has no entry in vertexByMethod, so a repeated removal is
   * harmless. Otherwise it detaches every edge, updates the neighbours' states, clears both maps
   * and optionally records the removed id as root.
   */
  protected void removeNodeFromGraph(d.c.r vertex, CallGraphView.GraphUpdater edit, boolean root)
  {
    MethodNode node = (MethodNode)this.vertexByMethod.remove(vertex);

    if (node != null) {
      edit.recordNodeRemoval(Long.valueOf(((MethodInfo2)node.getMethodDescriptor()).getId()), this.graphModel.l(vertex));

      // Each edge's neighbour is saved in the edit before it changes. A neighbour on the d() side
      // is marked not expanded, and one on the c() side is marked UNEXPANDED, so a later expand
      // can bring the removed node back.
      for (d.c.g it = vertex.j(); it.d(); it.b()) {
        d.c.f edge = (d.c.f)it.h();
        GraphComponent.NodeView outNode;
        if (edge.c() == vertex) {
          outNode = findNodeView(this.graphModel, (d.c.r)edge.d());
          edit.putNodeState((d.c.r)edge.d(), outNode);
          outNode.setExpanded(false);
        }
        else {
          outNode = findNodeView(this.graphModel, (d.c.r)edge.c());
          edit.putNodeState((d.c.r)edge.c(), outNode);
          outNode.setExpansionState(ExpansionState.UNEXPANDED);
        }

        this.graphModel.c(edge);
        MethodEdge data = (MethodEdge)this.edgeByKey.remove(edge);
        edit.recordEdgeRemoval(data);
        // Resetting the flag to FALSE lets a later expansion show this edge again.
        data.setAlgoData(Boolean.FALSE);
      }
      unlinkNode(vertex);
      Long methodId = ((MethodInfo2)node.getMethodDescriptor()).getId();
      this.vertexByNodeId.remove(methodId);
      if (root)
        edit.setRoot(methodId);
    }
  }

  @Override
  protected void updateActionsEnabled(boolean enabled)
  {
    // Source and bytecode actions, and the owner's toolbar state, need exactly one selected node;
    // the other actions follow the plain enabled flag.
    boolean singleEnabled = (enabled) && (getSelectedNodes().size() == 1);

    this.collapseAction.setEnabled(enabled);
    this.expandAction.setEnabled(enabled);
    this.defaultAction.setEnabled(enabled);
    this.showSourceAction.setEnabled(singleEnabled);
    this.showBytecodeAction.setEnabled(singleEnabled);
    this.removeNodeAction.setEnabled(enabled);
    this.removeUnconnectedAction.setEnabled(enabled);
    this.removeOthersAction.setEnabled(enabled);

    this.owner.getToolbarActions().setEnabledStates(singleEnabled, false, false);
  }

  public RemoveUnconnectedAction getRemoveUnconnectedAction()
  {
    return this.removeUnconnectedAction;
  }

  public RemoveOthersAction getRemoveOthersAction()
  {
    return this.removeOthersAction;
  }

  public ZoomAction getZoomInView()
  {
    return this.zoomInAction;
  }

  public ZoomAction getZoomOutView()
  {
    return this.zoomOutAction;
  }

  public FitContentAction getZoomFitView()
  {
    return this.zoomFitAction;
  }

  public ZoomResetAction getZoomResetView()
  {
    return this.zoomResetAction;
  }

  public CollapseAction getCollapseAction()
  {
    return this.collapseAction;
  }

  public ExpandAction getExpandAction()
  {
    return this.expandAction;
  }

  public RemoveNodeAction getRemoveNodeAction()
  {
    return this.removeNodeAction;
  }

  /**
   * Formats a value as a time using the given unit mode.
   */
  private static String formatValue(long value, TimeUnit2 mode)
  {
    StringBuilder label = new StringBuilder();
    ValueFormatter.appendValue(label, value, ValueKind.TIME, mode);
    return label.toString();
  }

  @Override
  protected void runDefaultAction()
  {
    // Runs the default node action with an event of id 0 and a null command.
    this.defaultAction.actionPerformed(new ActionEvent(this, 0, null));
  }

  @Override
  protected String getTitle()
  {
    return "Call graph";
  }

  /**
   * Appends the method name on one line with "." as the separator and escaping off, for text
   * output rather than HTML.
   */
  @Override
  protected void appendNodeText(StringBuilder sb, d.c.r vertex)
  {
    MethodNode node = (MethodNode)this.vertexByMethod.get(vertex);

    if (node != null) {
      StringBuilder label = new StringBuilder();
      appendMethod(label, (MethodInfo2)node.getMethodDescriptor(), this.labelOptions.copy()
        .setEscape(false).setSeparator("."));
      ColorFormat.appendText(sb, label.toString(), false, false);
    }
  }

  /**
   * Gives the edge's time value and, when the count is positive, the count and its unit. Returns
   * null for edges without data.
   */
  @Override
  protected String getEdgeLabel(d.c.f edge)
  {
    MethodEdge data = (MethodEdge)this.edgeByKey.get(edge);
    if (data != null) {
      StringBuilder label = new StringBuilder();
      label.append(formatValue(data.getValue(), TimeUnit2.AUTOMATIC));
      if (data.getCount() > 0L) {
        label.append(", ").append(data.getCount()).append(" ")
          .append(getCountUnit());
      }
      return label.toString();
    }
    return null;
  }

  /**
   * Edge data is checked first; the tooltip then shows the value, the count and both endpoints.
   * For a vertex, the text needs either labels enabled or tree mode with method aggregation.
   */
  @Override
  protected String getTooltipText(dr toolTipEvent)
  {
    d.c.f edge = toolTipEvent.o();
    MethodEdge data = (MethodEdge)this.edgeByKey.get(edge);
    if (data != null) {
      StringBuilder text = new StringBuilder();
      text.append("<html>").append(
        formatValue(data.getValue(), TimeUnit2.AUTOMATIC));
      if (data.getCount() > 0L) {
        text.append(", ").append(data.getCount()).append(" ")
          .append(getCountUnit());
      }

      appendEndpoint(text, edge, true, "<br>From: ");
      appendEndpoint(text, edge, false, "<br>To: ");
      return text.toString();
    }

    d.c.r vertex = toolTipEvent.m();
    if (vertex != null) {
      MethodNode node = (MethodNode)this.vertexByMethod.get(vertex);
      // The signature is shown only when the owner is in tree mode and the aggregation level is
      // METHOD.
      boolean showSignature = (this.owner.isTreeMode()) && 
        (getAggregationLevel() == AggregationLevel.METHOD);

      if ((node != null) && ((isShowLabels()) || (showSignature))) {
        StringBuilder label = new StringBuilder("<html>");
        if (isShowLabels())
        {
          node = (MethodNode)this.vertexByMethod.get(vertex);
          appendMethod(label, (MethodInfo2)node.getMethodDescriptor(), this.labelOptions
            .copy()
            .setEscape(false)
            .setShowMethod(false));
        }

        if (showSignature) {
          MethodInfo2 method = (MethodInfo2)node
            .getMethodDescriptor();
          // The line break is added only when a label precedes the signature.
          if (isShowLabels()) {
            label.append("<br>");
          }
          appendSignature(label, method);
        }
        return label.toString();
      }
    }

    return null;
  }

  public AggregationLevel getAggregationLevel()
  {
    return this.threadSelection.getAggregationLevel();
  }

  /**
   * Writes the HTML-escaped name, then the verbose parameter list, and closes the html element.
   */
  private void appendSignature(StringBuilder sb, MethodInfo2 method) {
    sb.append(escapeHtml(method.getMethodName())).append("(");
    String verboseParams = SignatureParser.getVerbose(method.getMethodSignature());
    // With several parameters, each goes on its own line indented by four non-breaking spaces,
    // keeping the commas between them, e.g. "(int, String)" becomes two indented lines "int," and
    // "String".
    if (verboseParams.indexOf(',') > -1) {
      StringTokenizer stk = new StringTokenizer(verboseParams, ",");
      while (stk.hasMoreTokens()) {
        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append(stk.nextToken().trim());
        if (stk.hasMoreTokens()) sb.append(",");
      } 
    } else { 
      sb.append(verboseParams);
    }
    sb.append(")</html>");
  }

  /**
   * Only the angle brackets are replaced; replaceAll reads its pattern as a regular expression,
   * and neither character is special there.
   */
  private static String escapeHtml(String string) {
    return string.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  /**
   * Returns the show-source action.
   */
  public Action getShowMethodAction() {
    return this.showSourceAction;
  }

  /**
   * Returns the show-bytecode action.
   */
  public Action getShowSourceAction() {
    return this.showBytecodeAction;
  }

  /**
   * Returns the first layout action (type 1). The next three getters return the layout actions
   * created with types 4, 2 and 3.
   */
  public LayoutAction getZoomInAction()
  {
    return this.layoutAction1;
  }

  public LayoutAction getZoomOutAction() {
    return this.layoutAction2;
  }

  public LayoutAction getZoomFitAction() {
    return this.layoutAction3;
  }

  public LayoutAction getZoomResetAction() {
    return this.layoutAction4;
  }

  /**
   * Returns null when no vertex is selected or the selected vertex has no MethodNode.
   */
  public MethodInfo2 getSelectedMethod() {
    MethodNode node = (MethodNode)this.vertexByMethod.get(getSelectedNode());

    return node == null ? null : (MethodInfo2)node.getMethodDescriptor();
  }

  /**
   * The session view used when rendering frames and root sections.
   */
  private SessionView getSessionInfo() {
    return ((SessionFrame)getHost().getSessionFrame()).getMainPanel();
  }

  /**
   * Returning false tells the base component that this view cannot be refreshed.
   */
  @Override
  protected boolean supportsRefresh()
  {
    return false;
  }

  public float getThreshold() {
    return this.threshold;
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  /**
   * After the base handling, the owner's toolbar is refreshed.
   */
  @Override
  public void onHidden()
  {
    super.onHidden();
    this.owner.refreshToolbar();
  }

  public boolean isShowCounts() {
    return this.showCounts;
  }

  /**
   * Relabels only when the flag actually changes.
   */
  public void setShowCounts(boolean showCounts) {
    if (this.showCounts != showCounts) {
      this.showCounts = showCounts;
      refreshLabels();
    }
  }

  /**
   * showSummary rebuilds around the single id and centers on it, and the vertex is then selected
   * when it exists.
   */
  public void selectMethod(long methodId) {
    ValueSummary node = IdUtils.summaryFor(methodId);
    showSummary(node);

    d.c.r vertex = (d.c.r)this.vertexByNodeId.get(methodId);
    if (vertex != null)
      selectNode(vertex, true);
  }

  /**
   * "inv." is used for invocation-based thread status, and "evt." for any other status.
   */
  private String getCountUnit()
  {
    return this.threadSelection.getThreadStatus().isInvocationBased() ? 
      "inv." : "evt.";
  }

  /**
   * Hands the base component a GraphUpdater, which applyNodeRemoval's cast relies on.
   */
  @Override
  protected GraphEdit createEditState()
  {
    return createUpdater();
  }

  /**
   * Routes removals requested by the base component into removeNodeFromGraph. The compound edit
   * must be a GraphUpdater.
   */
  @Override
  protected void applyNodeRemoval(d.c.r vertex, GraphEdit compoundEdit, boolean nodeSelected)
  {
    removeNodeFromGraph(vertex, (CallGraphView.GraphUpdater)compoundEdit, nodeSelected);
  }

  /**
   * The edit type for this view: node keys are method ids, and computeStates applies node and edge
   * changes to the view's maps and model.
   */
  public class GraphUpdater extends GraphEdit
  {
    /**
     * Returns the vertex's method id, or null when the vertex is not mapped.
     */
    protected Long getMethodId(d.c.r vertex)
    {
      MethodNode node = (MethodNode)CallGraphView.this.vertexByMethod.get(vertex);

      if (node != null) {
        return Long.valueOf(((MethodInfo2)node
          .getMethodDescriptor()).getId());
      }

      return null;
    }

    /**
     * Applies the lists in this order: add nodes, add edges, remove edges, remove nodes, then the
     * state delta. This order lets new edges find their endpoints. Returns the states that were
     * removed or overwritten, keyed by method id.
     */
    @Override
    protected Map computeStates(List addedNodes, List removedNodes, List addedEdges, List removedEdges, Map stateDelta)
    {
      // A null edit means these additions are not recorded again.
      for (Long methodId : (List<Long>) addedNodes) {
        CallGraphView.this.resolveNode(methodId.longValue(), null);
      }

      for (MethodEdge data : (List<MethodEdge>) addedEdges) {
        // Only hidden edges are added, and only when both endpoint vertices exist.
        if (Objects.equals(data.getAlgoData(), Boolean.FALSE)) {
          d.c.r beginNode = (d.c.r)CallGraphView.this.vertexByNodeId.get(((MethodInfo2)data.getStartNode()
            .getMethodDescriptor()).getId());
          d.c.r endNode = (d.c.r)CallGraphView.this.vertexByNodeId.get(((MethodInfo2)data.getEndNode()
            .getMethodDescriptor()).getId());
          if ((beginNode != null) && (endNode != null)) {
            data.setAlgoData(Boolean.TRUE);
            d.c.f edge = CallGraphView.this.graphModel.a(beginNode, endNode);
            CallGraphView.this.edgeByKey.put(edge, data);
          }
        }
      }
      // For each removed edge, the code walks the edges of the start vertex and drops the one
      // whose end node has the same method id, resetting its flag to FALSE.
      for (MethodEdge data : (List<MethodEdge>) removedEdges) {
        d.c.r beginNode = (d.c.r)CallGraphView.this.vertexByNodeId.get(((MethodInfo2)data.getStartNode()
          .getMethodDescriptor()).getId());
        if (beginNode != null)
          for (d.c.g outEdges = beginNode.l(); outEdges.d(); outEdges.b()) {
            d.c.f edge = (d.c.f)outEdges.h();
            MethodNode endNode = (MethodNode)CallGraphView.this.vertexByMethod.get(edge.d());
            if (Objects.equals(
              Long.valueOf(((MethodInfo2)endNode.getMethodDescriptor()).getId()), 
              Long.valueOf(((MethodInfo2)data
              .getEndNode().getMethodDescriptor()).getId())))
            {
              data.setAlgoData(Boolean.FALSE);
              CallGraphView.this.edgeByKey.remove(edge);
              CallGraphView.this.graphModel.c(edge);
            }
          }
      }
      // Collects each removed node's saved state, and each changed node's prior state, to return
      // to the caller.
      Map oldNodeStates = new HashMap<>();
      for (Long methodId : (List<Long>) removedNodes) {
        d.c.r vertex = (d.c.r)CallGraphView.this.vertexByNodeId.remove(methodId);
        if (vertex != null) {
          gt cell = CallGraphView.this.graphModel.l(vertex);
          if ((cell instanceof GraphComponent.NodeView)) {
            oldNodeStates.put(methodId, ((GraphComponent.NodeView)cell).saveState());
          }
          CallGraphView.this.vertexByMethod.remove(vertex);
          CallGraphView.this.graphModel.c(vertex);
        }
      }
      // The cell's current state is saved before the delta's expanded flag and expansion state are
      // applied.
      if (stateDelta != null) for (Map.Entry e : (Set<Map.Entry>) stateDelta.entrySet()) {
          d.c.r vertex = (d.c.r)CallGraphView.this.vertexByNodeId.get((Long) e.getKey());
          if (vertex != null) {
            gt cell = CallGraphView.this.graphModel.l(vertex);
            if ((cell instanceof GraphComponent.NodeView)) {
              GraphComponent.NodeView nodeCell = (GraphComponent.NodeView)cell;
              oldNodeStates.put(e.getKey(), nodeCell.saveState());
              nodeCell.setExpanded(((GraphComponent.NodeState)e.getValue()).isExpanded());
              nodeCell.setExpansionState(((GraphComponent.NodeState)e.getValue()).getExpansionState());
            }
          }
        }

      // Recolors and refits after all changes so the colors and bounds reflect the final graph.
      CallGraphView.this.updateNodeColors();
      CallGraphView.this.zoomToFit();

      // When the edit carries a root, its vertex is selected if it is still displayed.
      if (this.rootNode != null) {
        d.c.r rootVertex = (d.c.r)CallGraphView.this.vertexByNodeId.get((Long)this.rootNode);
        if (rootVertex != null) {
          CallGraphView.this.selectNode(rootVertex, true);
        }
      }

      CallGraphView.this.graphView.F();

      return oldNodeStates;
    }

    /**
     * Nodes are identified by method id; this is null for unmapped vertices.
     */
    @Override
    protected Object findNode(d.c.r vertex) {
      return getMethodId(vertex);
    }

  }

  /**
   * Opens the selected method's source through FrontendApplication and then marks the view busy.
   */
  private class ShowSourceActionImpl extends ToolbarAction
  {
    public ShowSourceActionImpl()
    {
      putValue("Name", "Show Source");
      putValue("SmallIcon", CallGraphView.SOURCE_ICON);
      // Uses the same accelerator key as ShowSourceAction.
      putValue("AcceleratorKey", ShowSourceAction.SHORTCUT_KEY);

      // Starts disabled; updateActionsEnabled turns it on when exactly one node is selected.
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      MethodInfo2 method = CallGraphView.this.getSelectedMethod();

      // Does nothing when no mapped node is selected.
      if (method == null) return;

      SessionFrame sessionFrame = (SessionFrame)CallGraphView.this.getHost()
        .getSessionFrame();

      FrontendApplication.getInstance().showSource(sessionFrame, method.getClassData(), method, 
        sessionFrame.getSessionConf(), sessionFrame.getMainPanel());

      CallGraphView.this.setBusy(true);
    }
  }

  /**
   * Removes the selected nodes, and is also bound to the DELETE key.
   */
  public static class RemoveNodeAction extends GraphToggleAction
  {
    private static final Icon largeIcon = IconLoader.load("delete_24.png");
    private static final Icon smallIcon = IconLoader.load("delete_16.png");

    public RemoveNodeAction(GraphComponent graphView) {
      super(graphView);

      putValue("Name", "Remove Node");
      putValue("SmallIcon", smallIcon);
      putValue("largeIcon", largeIcon);
      putValue("ShortDescription", "Remove node from graph.");
    }

    /**
     * Returning false makes handleAction refresh without zooming to fit.
     */
    @Override
    public boolean getButtonSize()
    {
      return false;
    }
  }

  /**
   * Its work is done by removeUnconnectedNodes, called from handleAction.
   */
  public static class RemoveUnconnectedAction extends GraphToggleAction
  {
    private static final Icon largeIcon = IconLoader.load("garbage_24.png");
    private static final Icon smallIcon = IconLoader.load("garbage_16.png");

    public RemoveUnconnectedAction(GraphComponent graphView) {
      super(graphView);
      putValue("Name", "Remove Unconnected Methods");
      putValue("SmallIcon", smallIcon);
      putValue("largeIcon", largeIcon);
      putValue("ShortDescription", "Remove unconnected methods.");
    }

    /**
     * As with RemoveNodeAction, this returns false so the refresh after the action keeps the
     * current zoom.
     */
    @Override
    public boolean getButtonSize()
    {
      return false;
    }
  }

  /**
   * Does not override getButtonSize, so the base GraphToggleAction decides whether the refresh
   * zooms.
   */
  public static class RemoveOthersAction extends GraphToggleAction
  {
    private static final Icon icon = IconLoader.defaultIcon;

    public RemoveOthersAction(GraphComponent graphView) {
      super(graphView);
      putValue("Name", "Remove All But Selected Nodes");
      putValue("SmallIcon", icon);
      putValue("ShortDescription", "Remove all nodes except for the selected nodes.");
    }
  }

  /**
   * Opens the selected method's bytecode in the same way ShowSourceActionImpl opens its source,
   * but has no accelerator key.
   */
  private class ShowBytecodeAction extends ToolbarAction
  {
    public ShowBytecodeAction()
    {
      putValue("Name", "Show Bytecode");
      putValue("SmallIcon", CallGraphView.BYTECODE_ICON);
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      MethodInfo2 method = CallGraphView.this.getSelectedMethod();

      if (method == null) return;

      SessionFrame sessionFrame = (SessionFrame)CallGraphView.this.getHost()
        .getSessionFrame();

      FrontendApplication.getInstance().showBytecode(sessionFrame, method.getClassData(), method, 
        sessionFrame.getSessionConf(), sessionFrame.getMainPanel());

      // The view is marked busy after the bytecode request has been passed to FrontendApplication.
      CallGraphView.this.setBusy(true);
    }
  }
}
