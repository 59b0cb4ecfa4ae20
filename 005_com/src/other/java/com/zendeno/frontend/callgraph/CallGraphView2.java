/*
 * Shows a call graph of profiled methods as an interactive Swing panel, drawing nodes and edges on
 * demand from a CallGraph model. loadGraph stores the graph, resets every MethodEdge's algo data
 * to FALSE and refreshes the thread-selection model; buildGraph and showSelection then add the
 * chosen methods with their incoming edges and expand their outgoing edges into a GraphUpdate,
 * which is applied to the canvas. Three maps tie canvas objects to model objects: method id to r,
 * r to MethodNode, and c.c.f to MethodEdge. Node labels, heat colors and edge colors are derived
 * from inclusive or self values after every change, and removals go through the same GraphUpdate
 * type.
 */
package com.zendeno.frontend.callgraph;

import c.c.r;
import app.canvas.bf;
import app.canvas.bo;
import app.canvas.dr;
import app.canvas.gt;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.MenuButton;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.util.HtmlUtils;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.jfr.ThresholdSettings;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.util.ids.Selection;
import com.zendeno.core.util.ids.Selections;
import com.zendeno.core.util.ids.maps.Cache;
import com.zendeno.core.util.ids.maps.NodeMap;
import com.zendeno.core.util.ids.mutable.SampleCounter;
import com.zendeno.core.util.ids.mutable.SampleCounterImpl;
import com.zendeno.core.util.ids.sets.LongHashSet;
import com.zendeno.core.util.ids.sets.LongSeries;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.DisplaySettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.cpu.calltree.removal.RemovedMethodsPanel;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.ThreadSelectionPanel;
import com.zendeno.frontend.callgraph.actions.ShowCalledNodesAction;
import com.zendeno.frontend.callgraph.actions.ShowCallingAndCalledNodesAction;
import com.zendeno.frontend.callgraph.actions.ShowCallingNodesAction;
import com.zendeno.frontend.cpu.view.callgraph.actions.TreeSourceAction;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;
import com.zendeno.frontend.graph.view.ExpansionState;
import com.zendeno.frontend.graph.view.FindNodeAction;
import com.zendeno.frontend.graph.view.FitContentAction;
import com.zendeno.frontend.graph.view.GraphPanel;
import com.zendeno.frontend.graph.view.GraphUndoEdit;
import com.zendeno.frontend.graph.view.LayoutAction;
import com.zendeno.frontend.graph.view.ZoomAction;
import com.zendeno.frontend.graph.view.ZoomTo100Action;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadStatusLegend;
import com.zendeno.frontend.view.base.tree.action.SourceActions;
import com.zendeno.integrations.data.MethodEdge;
import com.zendeno.integrations.data.MethodNode;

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
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Each added node and each shown edge is kept in the three lookup maps below; a MethodEdge's algo
 * data is TRUE while it is drawn and FALSE otherwise, and every add and remove path checks or
 * flips that flag.
 */
public class CallGraphView2 extends GraphPanel implements LayoutAction.LayoutListener {

  /**
   * Thread selection and aggregation state; it supplies the aggregation level, the thread scope
   * used for count units and the rows added in setItems.
   */
  private ThreadSelectionPanel model;
  private CallGraphView frontend;

  /**
   * Maps a method id to the r created for it by nodeFor; removals take entries out, and loadGraph
   * replaces the map with an empty one.
   */
  private TLongObjectHashMap<r> nodesById = new TLongObjectHashMap<r>();
  /**
   * Reverse lookup from an r to its MethodNode; it stays null until loadGraph runs, so nodeFor and
   * the label and tooltip code need loadGraph to have been called first.
   */
  private HashMap<r, MethodNode<MethodDescriptor2>> methodNodes;
  /**
   * Maps each c.c.f created by graph.a to the MethodEdge it draws; edge tooltips and edge coloring
   * read values through it, so every graph.a call in this class stores an entry.
   */
  private HashMap<c.c.f, MethodEdge<MethodDescriptor2>> edgesByKey;

  /**
   * When true, heat colors use a node's total value; when false they use its self value.
   */
  private boolean inclusive = false;
  /**
   * When true, the heat scale maximum is taken over every node in the call graph, not only the
   * nodes currently on the canvas, so colors stay comparable as nodes are added.
   */
  private boolean scaleToAllNodes = false;
  
  /**
   * Sum of self values over all nodes, recomputed by loadGraph; an all-zero sum is stored as 1.
   */
  private long totalSelfValue;
  /**
   * Percentage of a node's callee time below which an outgoing edge is left out of a partial
   * expansion.
   */
  private float threshold;
  /**
   * When true, node labels add an average per call after each value, computed as value divided by
   * count.
   */
  private boolean showPercent;

  /**
   * An icon associated with the layout menu button.
   */
  public static final Icon layoutIcon = Dialogs.loadIcon("layouter_16.png");

  private static final Color redColor = new LightOrDarkColor(new Color(219, 51, 36), new Color(165, 37, 28));
  
  /** Colors for the gradient between PANEL_BACKGROUND and redColor */
  private static final Color[] heatColors = new Color[] { 
      new LightOrDarkColor(PANEL_BACKGROUND, redColor),
      new LightOrDarkColor(new Color(224, 201, 192), PANEL_BACKGROUND),
      new LightOrDarkColor(new Color(224, 182, 167), new Color(85, 76, 77)),
      new LightOrDarkColor(new Color(223, 166, 148), new Color(94, 71, 71)),
      new LightOrDarkColor(new Color(223, 149, 129), new Color(103, 67, 66)),
      new LightOrDarkColor(new Color(222, 134, 113), new Color(112, 63, 60)),
      new LightOrDarkColor(new Color(222, 122, 99), new Color(121, 59, 55)),
      new LightOrDarkColor(new Color(222, 104, 81), new Color(129, 54, 50)),
      new LightOrDarkColor(new Color(221, 88, 65), new Color(138, 50, 44)),
      new LightOrDarkColor(new Color(220, 71, 50), new Color(147, 46, 39)),
      new LightOrDarkColor(redColor, new Color(156, 41, 33)),
  };
  
  /** Colors for the edge lines (low/mid/high threshold) */
  private static final Color[] edgeColors = new Color[] {
      new LazyUiManagerColor("Label.foreground", Color.DARK_GRAY, null),
      new Color(162, 75, 81),
      redColor
  };

  private ShowCalledNodesAction collapseAction = new ShowCalledNodesAction(this);
  private ShowCallingNodesAction expandAction = new ShowCallingNodesAction(this);
  private ShowCallingAndCalledNodesAction defaultAction = new ShowCallingAndCalledNodesAction(this);

  private RemoveNodeAction removeNodeAction = new RemoveNodeAction(this);
  private RemoveUnconnectedAction removeUnconnectedAction = new RemoveUnconnectedAction(this);
  private RemoveAllButSelectedAction removeAllButSelectedAction = new RemoveAllButSelectedAction(this);
  private Action showSourceAction = new ShowSourceAction();
  private Action showBytecodeAction = new ShowBytecodeAction();

  /**
   * Zooming in by 1/.75 (about 1.333) exactly undoes one zoom out by 0.75.
   */
  private ZoomAction zoomIn = new ZoomAction(this, 1 / .75);
  private ZoomAction zoomOut = new ZoomAction(this, 0.75);
  private FitContentAction fitToScreen = new FitContentAction(this);
  private ZoomTo100Action zoomReset = new ZoomTo100Action(this);
  
  private TreeSourceAction treeSourceAction;

  private FindNodeAction findNodeAction = new FindNodeAction(this);
  private LayoutAction layoutActionAll = new LayoutAction(this, 1);
  private LayoutAction layoutActionTree = new LayoutAction(this, 4);
  private LayoutAction layoutActionCircle = new LayoutAction(this, 2);
  private LayoutAction layoutActionRadial = new LayoutAction(this, 3);
  private ButtonGroup layoutGroup;
  
  private MenuButton layoutMenuButton;

  private CallGraphMenu graphRenderer;

  private CallGraph graphData;

  /**
   * Shared label options for node text: method level, arguments shown, abbreviated packages and a
   * newline between parts; the setters below change it in place and then rebuild the labels.
   */
  private NodeTextBuilder.NodeTextOptions valueFormat = new NodeTextBuilder.NodeTextOptions()
    .setType(AggregationLevel.METHOD)
    .setShowArguments(true)
    .setAbbreviatePackage(true)
    .setSeparator("\n");

  /**
   * Builds the panel in a fixed order: the thread-selection model first, because setItems and
   * label formatting read it, then the popup menu and canvas settings, then the menu and finally
   * the toolbar. buildToolbar calls layoutMenuButton.createToggleButton, and that button is only
   * created in buildMenu, so buildMenu must run before buildToolbar.
   */
  public CallGraphView2(CallGraphView frontend) {
      super(frontend, 1);
    this.frontend = frontend;

    model = new ThreadSelectionPanel((FrontendContext) frontend.getFrontendContext(), frontend.getSessionState().getThreadSelectionModel());
    treeSourceAction = new TreeSourceAction(frontend);
    graphRenderer = new CallGraphMenu(this);
    installPopupMenu(graphRenderer);

    setSelectEnabled(true);

    add(model, "North");
    bo overlay = canvas.J();
    gt settings = overlay.J();
    settings.g(settings.ak_() * 1.5);
    overlay.K().b(c.j.k.b);

    // Binds the DELETE key on the canvas component to removeNodeAction, so deleting from the
    // keyboard follows the same removal path as the menu entry.
    canvas.w().getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "remove");
    canvas.w().getActionMap().put("remove", removeNodeAction);
    
    buildMenu();

    add(buildToolbar(), "West");

  }

  public CallGraphView getFrontendView() {
    return (CallGraphView)super.getView();
  }

  public FindNodeAction getFindNodeAction() {
    return findNodeAction;
  }
  
  /**
   * Fills the primary menu in groups split by spacers, all at medium priority. It also builds the
   * layout radio group and the layout MenuButton, and selects layoutActionAll so one layout is
   * marked from the start.
   */
  private void buildMenu() {
    MenuBuilder menu = getPrimaryMenu();
    menu.addAction(expandAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(collapseAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

    menu.addAction(removeNodeAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(removeUnconnectedAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(removeAllButSelectedAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

    menu.addAction(showSourceAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(showBytecodeAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    
    // The check box item shares the tree-source action's button model, so its checked state stays
    // in step with the action's toggle state.
    JMenuItem treeSourceItem = new IconCheckBoxMenuItem(treeSourceAction);
    treeSourceItem.setModel(treeSourceAction.getButtonModel());
    menu.addItem(frontend.getActionGroup().getToolbarItem(), MenuBuilder.PRIORITY_MEDIUM);
    menu.addItem(treeSourceItem, MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

    menu.addAction(getZoomActions().getZoomIn(), MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(getZoomActions().getZoomOut(), MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(this.findNodeAction, MenuBuilder.PRIORITY_MEDIUM);

    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    JMenu zoomMenu = new ShortcutMenu(GuiMessages.getString("zoom.menu"));
    zoomMenu.setIcon(Dialogs.toolIcon);
    zoomMenu.add(zoomIn);
    zoomMenu.add(zoomOut);
    zoomMenu.add(zoomReset);
    zoomMenu.add(fitToScreen);
    menu.addItem(zoomMenu, MenuBuilder.PRIORITY_MEDIUM);

    // The four layout items sit in one ButtonGroup, so only one can be checked at a time;
    // selectLayoutItem relies on each element of this group being a JRadioButtonMenuItem.
    layoutGroup = new ButtonGroup();
    JMenu layoutMenu = new JMenu();
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(layoutActionAll)));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(layoutActionTree)));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(layoutActionCircle)));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(layoutActionRadial)));
    addLayoutMenu(menu, layoutGroup);
    layoutMenuButton = new MenuButton(layoutMenu, 0);
    layoutMenuButton.setEnabled(true);
    selectLayoutItem(layoutActionAll);

    menu.addItem(getDetailsModel(), MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

  }
  
  /**
   * Finds the radio item whose action is this exact LayoutAction instance (identity, not equals)
   * and selects its model; if no item matches, the selection is left unchanged.
   */
  private void selectLayoutItem(LayoutAction action) {
    Enumeration<AbstractButton> buttons = layoutGroup.getElements();
    while (buttons.hasMoreElements()) {
      JRadioButtonMenuItem item = (JRadioButtonMenuItem) buttons.nextElement();
      if (action == item.getAction()) {
        layoutGroup.setSelected(item.getModel(), true);
        break;
      }
    }
  }
  
  @Override
  public void onLayoutChosen(LayoutAction action) {
    graphRenderer.setSelectedLayout(action);
    selectLayoutItem(action);
    JComponent jc = (JComponent) ((FrontendContext) getModelView().getFrontendContext()).getSessionPanel();
    jc.paintImmediately(0, 0, jc.getWidth(), jc.getHeight());
    setLayoutType(action.getLayoutType());
  }
  
  public TreeSourceAction getTreeSourceAction() {
    return treeSourceAction;
  }

  /**
   * Lays out the toolbar as a single MigLayout column ("wrap" with one column) of normalized
   * buttons, with 6-pixel vertical struts between groups. The layout toggle button gets its own
   * icon and tooltip instead of the menu's defaults.
   */
  private JComponent buildToolbar() {
    JPanel toolbar = new JPanel(new MigLayout("insets 0 3 0 3, wrap", "[]", "[]0"));

    toolbar.add(ButtonBars.normalizeButton((AbstractButton) expandAction.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) collapseAction.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) removeNodeAction.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) removeUnconnectedAction.createButton(false)));

    toolbar.add(createSpacer());

    toolbar.add(ButtonBars.normalizeButton(frontend.getActionGroup().createToolbarButton(false)));

    toolbar.add(createSpacer());

    toolbar.add(ButtonBars.normalizeButton((AbstractButton) zoomIn.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) zoomOut.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) zoomReset.createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) fitToScreen.createButton(false)));

    toolbar.add(createSpacer());

    toolbar.add(ButtonBars.normalizeButton((AbstractButton) getZoomActions().getZoomIn().createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) getZoomActions().getZoomOut().createButton(false)));
    toolbar.add(ButtonBars.normalizeButton((AbstractButton) findNodeAction.createButton(false)));

    toolbar.add(createSpacer());
    JToggleButton layoutButton = layoutMenuButton.createToggleButton(false);
    layoutButton.setIcon(layoutIcon);
    layoutButton.setToolTipText(Messages2.getString("select.layout.for.reference.graph.description"));
    toolbar.add(ButtonBars.normalizeButton(layoutButton));

    return toolbar;
  }

  private Component createSpacer() {
    return Box.createVerticalStrut(6);
  }

  public CallGraphView getModelView() {
    return frontend;
  }

  @Override
  public void setItems(List items) {
    super.setItems(items);

    ThreadStatusLegend status = new ThreadStatusLegend();
    CallTreeScope threadInfo = model.getThreadInfo();
    Object selectedThreads = model.getThreadObject();
    AggregationLevel selectedNode = model.getSelectedNode();

    status.setStatus(threadInfo);
    
    List rootNodes = model.getThreads();

    items.add(new ItemDescriptor(Messages2.getString("thread.selection.parameter.label"), "threadSelection",
        ThreadCellRenderer.getLabel(selectedThreads), ThreadCellRenderer.getIcon(selectedThreads)));
    items.add(new ItemDescriptor(Messages2.getString("thread.status.parameter.label"), "threadStatus", threadInfo.getKey(), status));
    items.add(new ItemDescriptor(Messages2.getString("aggregation.level.parameter.label"), "aggregationLevel", selectedNode.getValues()));

    if (rootNodes != null) {
      RemovalDisplayPanel.addItems(items, rootNodes, getDisplaySettings());
      RemovedMethodsPanel.addRemovedMethods(items, model.getCallTreeRoot());
    } 
  }

  /**
   * Clears the selection and view state, then calls canvas.b(0, 0) and canvas.F() on the canvas.
   */
  public void resetGraph() {
    clearSelection();
    resetView();

    canvas.b(0, 0);
    canvas.F();
  }

  public ThreadSelectionPanel getModel() {
    return model;
  }

  public boolean isInclusive() {
    return inclusive;
  }

  public void setInclusive(boolean inclusive) {
    this.inclusive = inclusive;
  }

  public boolean isScaleToAllNodes() {
    return scaleToAllNodes;
  }

  public void setScaleToAllNodes(boolean scaleToAllNodes) {
    this.scaleToAllNodes = scaleToAllNodes;
  }

  /**
   * Only a real change updates the abbreviate-package flag in valueFormat and rebuilds the labels
   * of shown nodes; setting the same value again does nothing.
   */
  public void setShowValueFormat(boolean showValueFormat) {
    if (isShowValueFormat() != showValueFormat) {
      valueFormat.setAbbreviatePackage(showValueFormat);
      refreshColors();
    }
  }
  
  public boolean isShowValueFormat() {
    return valueFormat.isAbbreviatePackage();
  }

  /**
   * Same pattern as setShowValueFormat: the name style goes into valueFormat, and labels are
   * rebuilt only when it differs from the current one.
   */
  public void setNameStyle(TimeScale newStyle) {
    if (getNameStyle() != newStyle) {
      valueFormat.setNameStyle(newStyle);
      refreshColors();
    }
  }
  
  public TimeScale getNameStyle() {
    return valueFormat.getNameStyle();
  }

  /**
   * Replaces the graph data and starts with empty lookup maps; it adds no nodes, so showSelection
   * or buildGraph must follow before anything appears. The model update and clearSelection run
   * inside SwingUtils.runAndWait, and the rest of the method runs after that call returns.
   */
  public void loadGraph(CallGraph callGraph, AggregationLevel aggregationLevel, Object rootNodes, CallTreeScope threadInfo, List<ObjectLocation> selectedNodes,
      RemovalPlan removalPlan, String wrapperMethodSignature) {

    this.graphData = callGraph;
    nodesById = new TLongObjectHashMap<r>();
    methodNodes = new HashMap<r, MethodNode<MethodDescriptor2>>();
    edgesByKey = new HashMap<c.c.f, MethodEdge<MethodDescriptor2>>();

    SwingUtils.runAndWait(() -> {
      FrontendContext frontendContext1 = (FrontendContext) getFrontendView().getFrontendContext();
      ThresholdSettings thresholds = frontendContext1.getSession().getThresholds();
      // Suspension is recomputed only when the recording type is ASYNC_SAMPLING; every other
      // recording type passes false.
      boolean recomputeSuspension = frontendContext1.getRecordingSettings().getCallRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING;

      model.update(aggregationLevel, rootNodes, threadInfo, selectedNodes, removalPlan,
          wrapperMethodSignature, thresholds, recomputeSuspension);
      clearSelection();
    });
    
    resetView();

    // Marks every edge as not drawn, so the algo-data checks in addGraphNodes and computeStates
    // treat the whole new graph as fresh.
    for (MethodEdge edge : callGraph.getEdges()) {
      edge.setAlgoData(Boolean.FALSE);
    }
    
    totalSelfValue = 0L;
    for (MethodNode node : callGraph.getNodes()) {
      totalSelfValue += node.getSelfValue();
    }
    
    // Keeps the total at least 1; for example, three nodes with self values 0, 0, 0 store 1
    // instead of 0.
    if (totalSelfValue == 0) {
      totalSelfValue = 1;
    }
  }
  
  /**
   * Adds the selected methods with their expansions. With exactly one id it selects that node;
   * otherwise it centers on the bounding box and shows it with a 50-pixel margin on each side, so
   * a box at (100, 80) sized 400x300 becomes (50, 30) sized 500x400.
   */
  public void showSelection(Selection selection) {
    buildGraph(selection, true, true, false);

    if (selection.getCount() == 1) {
      selectNodeOf(selection.getLead().getId());
    } else {
      Rectangle bbox = canvas.J().a();
      canvas.a(bbox.getCenterX(), bbox.getCenterY());
      canvas.a((int) bbox.getX() - 50, (int) bbox.getY() - 50, (int) bbox.getWidth() + 100,
          (int) bbox.getHeight() + 100);
    }
    canvas.F();
  }

  /**
   * Collects the ids to add (when addSelection is set) and the ids to expand (when addLevels is
   * set), fills a new GraphUpdate under a progress dialog, applies it, then rescales colors and
   * zooms to fit. A single-id selection also becomes the update's focus.
   */
  public void buildGraph(final Selection selection, final boolean addSelection, final boolean addLevels, boolean keepExpansionState) {

    final LongSeries nodesToAdd = new LongHashSet();
    final NodeMap levelsToAdd = new NodeMap();

    if (addSelection) {
      nodesToAdd.add(selection);
    }
    
    if (addLevels) {
      selection.forEach(methodId -> {
        ExpansionState expansion = ExpansionState.PARTIAL;

        // Expanding a node that is already partially expanded upgrades it to FULL, so a repeated
        // expand also shows the edges that fell below the threshold the first time. New nodes, and
        // calls without keepExpansionState, start PARTIAL.
        if (keepExpansionState) {
          r node = nodesById.get(methodId);
          if (node != null) {
            gt style = graph.l(node);
            if (style instanceof ExpandableNode) {
              if (((ExpandableNode)style).getExpansionState() == ExpansionState.PARTIAL) {
                expansion = ExpansionState.FULL;
              }
            }
          }
        }
        levelsToAdd.put(methodId, expansion);
      });
    }
    
    GraphUpdate update = new GraphUpdate();

    runWithProgress(() -> {
      addGraphNodes(update, nodesToAdd, levelsToAdd);
    }, Messages2.getString("generating.graph.label"), selection.getCount() < 1000);
    
    if (selection.getCount() == 1) {
      update.setFocus(selection.getLead().getId());
    }

    applyUpdate(update);

    recomputeScale();
    zoomToFit();
  }

  /**
   * Recolors nodes and edges, optionally zooms to fit, and hands canvas.F to SwingUtils.runLater
   * instead of calling it directly.
   */
  public void updateGraph(boolean fitView) {
    recomputeScale();

    if (fitView) {
      zoomToFit();
    }
    SwingUtils.runLater(canvas::F);
  }

  /**
   * Enables zooming, calls canvas.a(0, 0, 0, 0) and canvas.G(), then shows the rectangle from
   * canvas.u() with the same 50-pixel margin as showSelection: each origin coordinate drops by 50
   * and each size grows by 100.
   */
  private void zoomToFit() {
    setZoomable(true);
    canvas.a(0, 0, 0, 0);
    canvas.G();
    Rectangle bbox = canvas.u();
    canvas.a((int) bbox.getX() - 50, (int) bbox.getY() - 50, (int) bbox.getWidth() + 100,
        (int) bbox.getHeight() + 100);
  }

  /**
   * Runs in two passes over one update. The first pass creates each requested node and draws only
   * the undrawn edges that end at it, creating the caller node if needed. The second pass draws
   * the undrawn edges that start at each node in levelsToAdd and records the node's resulting
   * expansion state. Both passes call graph.a with the edge's start node first.
   */
  private void addGraphNodes(GraphUpdate canvasUpdate, LongSeries nodesToAdd, final Cache<ExpansionState> levelsToAdd) {
    nodesToAdd.forEach(methodId -> {
      r node = nodeFor(methodId, canvasUpdate);

      bo overlay = graph;
      MethodNode callGraphNode = (MethodNode) graphData.getNodesById().get(methodId);

      ExpandableNode expandNode = expandableNodeOf(overlay, node);
      canvasUpdate.recordNode(methodId, expandNode);
      // Nodes added this way have expansion turned off; removeMethodNode turns it back on when a
      // caller of the node is removed.
      expandNode.setExpandDisabled(true);

      // show the incoming edges only
      for (MethodEdge edge : (List<MethodEdge>) callGraphNode.getEdges()) {
        if (Objects.equals(edge.getAlgoData(), Boolean.FALSE)
            && ((MethodDescriptor2) edge.getEndNode().getMethodDescriptor()).getMethodId() == methodId) {
          r target = nodeFor(((MethodDescriptor2) edge.getStartNode().getMethodDescriptor()).getMethodId(), canvasUpdate);
          if (target != null) {
            this.connectEdge(canvasUpdate, node, edge, target);
          }
        }
      }
    });

    // For an example of the cutoff: value 1000 and self 200 give calleeTotal 800, and a threshold
    // of 5 makes the cutoff 40, so a PARTIAL level skips an outgoing edge of 30 and leaves the
    // node PARTIAL. A FULL level draws every undrawn outgoing edge.
    levelsToAdd.forEach((methodId, level) -> {

      // show the outgoing edges of an expanded node, partial expansion skips edges below the threshold
      r node = nodeFor(methodId, canvasUpdate);

      bo overlay = graph;
      MethodNode callGraphNode = (MethodNode) graphData.getNodesById().get(methodId);

      ExpandableNode expandNode = expandableNodeOf(overlay, node);
      long calleeTotal = callGraphNode.getValue() - callGraphNode.getSelfValue();

      ExpansionState expansion = ExpansionState.FULL;
      for (MethodEdge edge : (List<MethodEdge>) callGraphNode.getEdges()) {

        if (Objects.equals(edge.getAlgoData(), Boolean.FALSE)
            && ((MethodDescriptor2) edge.getStartNode().getMethodDescriptor()).getMethodId() == methodId) {
          // Float arithmetic is used, so a threshold of 0 makes the cutoff 0 and no edge with a
          // non-negative value is skipped.
          if (level == ExpansionState.PARTIAL && edge.getValue() < calleeTotal * threshold / 100.0F) {
            expansion = ExpansionState.PARTIAL;
          } else {
            r target = nodeFor(((MethodDescriptor2) edge.getEndNode().getMethodDescriptor()).getMethodId(), canvasUpdate);
            if (target != null) {
              this.connectEdge(canvasUpdate, target, edge, node);
            }
          }
        }
      }
      canvasUpdate.recordNode(methodId, expandNode);
      expandNode.setExpansionState(expansion);
    });

  }
  
  /**
   * Marks the MethodEdge as drawn, creates the canvas edge with graph.a(node, target), records the
   * edge in the update and stores it in edgesByKey. Both callers pass the r of the edge's start
   * method as the node argument.
   */
  private void connectEdge(GraphUpdate canvasUpdate, r target, MethodEdge<MethodDescriptor2> edge, r node) {
    edge.setAlgoData(Boolean.TRUE);
    c.c.f edge2 = graph.a(node, target);
    canvasUpdate.recordAddedEdge(edge);
    edgesByKey.put(edge2, edge);
  }

  @Override
  protected int measureLabel(String label) {
    return label.lastIndexOf('\n');
  }
  
  private ExpandableNode expandableNodeOf(bo overlay, r node2) {
    return (ExpandableNode) overlay.l(node2);
  }

  /**
   * Update node colors and edge colors to reflect value relationships.
   */
  private void recomputeScale() {
    // Starting at 1 keeps the division below from being by zero, and it means all values of 0 or 1
    // share the same scale.
    long maxValue = 1;
    
    // first pass for max value
    if (scaleToAllNodes) {
      for (MethodNode callGraphNode : graphData.getNodes()) {
        long value = this.inclusive ? callGraphNode.getValue() : callGraphNode.getSelfValue();
        if (value > maxValue) {
          maxValue = value;
        }
      }
    } else {
      for (TLongIterator iter = this.nodesById.keySet().iterator(); iter.hasNext();) {
        long methodId = iter.next();
        MethodNode node = (MethodNode) graphData.getNodesById().get(methodId);

        long value = this.inclusive ? node.getValue() : node.getSelfValue();
        if (value > maxValue) {
          maxValue = value;
        }
      }
    }
    
    // second pass for values
    for (TLongObjectIterator<r> iter = this.nodesById.iterator(); iter.hasNext();) {
      iter.advance();
      r node = iter.value();

      MethodNode callGraphNode = (MethodNode) graphData.getNodesById().get(iter.key());
      long value = this.inclusive ? callGraphNode.getValue() : callGraphNode.getSelfValue();
      
      bo overlay = graph;
      overlay.l(node).a(heatColor((double)value / maxValue));
      updateEdgeColors(overlay, node);
    }
  }

  /**
   * Colors the edges of a node whose c() is that node in two passes: the first finds their count
   * and the largest MethodEdge value, and the second picks each edge's color relative to that
   * largest value.
   */
  private void updateEdgeColors(bo overlay, r node) {
    long maxValue = 0;
    long outCount = 0;

    c.c.g eit = node.j();
    while (eit.d()) {
      c.c.f edge = eit.h();
      if (edge.c() == node) {
        outCount++;

        MethodEdge methodEdge = edgesByKey.get(edge);
        if (maxValue < methodEdge.getValue()) {
          maxValue = methodEdge.getValue();
        }
      }
      eit.b();
    }

    // second pass sets the color
    eit = node.j();
    while (eit.d()) {
      c.c.f edge = eit.h();
      if (edge.c() == node) {
        bf line = overlay.k(edge);
        MethodEdge methodEdge = edgesByKey.get(edge);

        Color color = edgeColors[0];
        // Example with three or more edges and a maximum of 900: a value above 594 (0.66 × 900)
        // gets edgeColors[2], above 297 gets edgeColors[1], and anything else keeps edgeColors[0].
        // With exactly two edges, only a value above 450 turns edgeColors[1]; a single edge always
        // stays edgeColors[0].
        if (outCount > 2) {
          // beginning of middle third or beginning of upper third
          if (methodEdge.getValue() > (long) (0.66 * maxValue)) {
            color = edgeColors[2];
          } else if (methodEdge.getValue() > (long) (0.33 * maxValue)) {
            color = edgeColors[1];
          }
        } else if (outCount > 1) {
          if (methodEdge.getValue() > (long) (0.5 * maxValue)) {
            color = edgeColors[1];
          }
        }

        line.a(color);
      }
      eit.b();
    }
  }

  /**
   * Maps an intensity of 0..1 to one of the 11 heat colors in tenths: 0.04 rounds to 0 and 0.96
   * rounds to 10. Results above 10 or below 0 fall back to index 0.
   */
  private Color heatColor(double intensity) {
    int index = (int) Math.round(intensity * 10);
    if (index >= heatColors.length || index < 0) {
      index = 0;
    }
    return heatColors[index];
  }
  
  /**
   * Rebuilds the label text and height of every node currently on the canvas using the current
   * valueFormat, showPercent and name style; call-graph nodes without an r are skipped.
   */
  private void refreshColors() {
    bo overlay = canvas.J();
    for (MethodNode node : graphData.getNodes()) {
      r node2 = nodesById.get(((MethodDescriptor2) node.getMethodDescriptor()).getMethodId());
      if (node2 == null) {
        continue;
      }
      gt style = overlay.l(node2);
      if (style != null) {
        setNodeLabel(style, buildNodeLabel(node));
        fitNodeHeight(style);
      }
    }
  }
  
  /**
   * Returns the existing r for a method or creates one with a fresh label and height. A new node
   * is recorded in the given update, but computeStates passes null because it is replaying an
   * update and must not record the node again.
   */
  private r nodeFor(long methodId, GraphUpdate model) {
    r node = nodesById.get(methodId);

    if (node == null) {
      MethodNode callGraphNode = (MethodNode) graphData.getNodesById().get(methodId);

      String label = buildNodeLabel(callGraphNode);
      node = createNode(label);
      if (model != null) {
        model.recordAddedNode(((MethodDescriptor2) callGraphNode.getMethodDescriptor()).getMethodId());
      }
      fitNodeHeight(graph.l(node));

      nodesById.put(methodId, node);
      methodNodes.put(node, callGraphNode);
    }
    return node;
  }

  /**
   * Builds a label of method text, a newline, then the total and self values. It changes the
   * MethodNode itself: a negative self value is set to 0, and a total below self is raised to
   * self. Instrumentation recordings with a positive count also append the count and its unit.
   */
  private String buildNodeLabel(MethodNode<MethodDescriptor2> callGraphNode) {
    StringBuilder builder = new StringBuilder();
    appendMethodText(builder, callGraphNode.getMethodDescriptor(), valueFormat);
    
    if (callGraphNode.getSelfValue() < 0) {
      callGraphNode.setSelfValue(0L);
    }

    if (callGraphNode.getValue() < callGraphNode.getSelfValue()) {
      callGraphNode.setValue(callGraphNode.getSelfValue());
    }
    long count = callGraphNode.getCount();

    builder.append("\n");
    appendValueAndAverage(builder, callGraphNode.getValue(), count);

    builder.append(", ");
    appendValueAndAverage(builder, callGraphNode.getSelfValue(), count);
    builder.append(" self");

    if (count > 0 && ((FrontendContext) getModelView().getFrontendContext()).getProfilingConfig().getRecordingType() == MethodCallRecordingType.INSTRUMENTATION) {
      builder.append(", ").append(count).append(" ").append(getCountUnit());
    }
    return builder.toString();
  }

  /**
   * The average uses integer division, so a value of 1000 with a count of 3 shows 333 formatted
   * with the automatic scale; it is appended only when showPercent is on and count is positive.
   */
  private void appendValueAndAverage(StringBuilder builder, long value, long count) {
    builder.append(formatTime(value, valueFormat.getNameStyle()));
    if (showPercent && count > 0) {
      builder.append(" [")
        .append(formatTime(value / count, TimeScale.AUTOMATIC))
        .append("]");
    }
  }

  /**
   * A null method produces the filtered-calls text, and a method without class info produces its
   * bare name. Otherwise setType(getAggregationLevel()) is called on the given options before
   * formatting, so labels follow the model's current aggregation level.
   */
  private void appendMethodText(StringBuilder builder, MethodDescriptor2 method,
      NodeTextBuilder.NodeTextOptions options) {
    
    if (method == null) {
      builder.append(CpuMessages.getString("filtered.calls.label"));
    } else {
      ClassInfo klass = method.getClassInfo();
      if (klass == null) {
        builder.append(method.getMethodName());
      } else {
        NodeTextBuilder.appendNodeTextByOptions(
            options.setType(getAggregationLevel()),
            builder,
            klass,
            method,
            0,
            getDisplaySettings());
      }
    }
  }

  private void selectNodeOf(long methodId) {
    selectNode(nodesById.get(methodId));
  }

  @Override
  protected void addNodeActions(r refNode, LinkedHashSet nodes, Action action) {
    // callback for node actions
    if (action instanceof BasicFlaggedAction) {
      BasicFlaggedAction flagged = (BasicFlaggedAction) action;
      SampleCounter sc = new SampleCounterImpl();
      for (r graphNode : (LinkedHashSet<r>) nodes) {
        MethodNode node = methodNodes.get(graphNode);
        if (node != null) {
          sc.add(((MethodDescriptor2) node.getMethodDescriptor()).getMethodId());
        }
      }
      buildGraph(sc, flagged.getSelectable(), flagged.isVisible(), true);
      return;
    }
    if (action instanceof RemoveNodeAction) {
      GraphUpdate update = createGraphUpdate();
      for (r graphNode : (LinkedHashSet<r>) nodes) {
        // Passes leaveEdges as true only when exactly one node is removed, which makes that node's
        // id the update's focus.
        removeMethodNode(graphNode, update, nodes.size() == 1);
      }
      applyUpdate(update);
    } else if (action instanceof RemoveUnconnectedAction) {
      removeUnconnected(nodes);
    } else if (action instanceof RemoveAllButSelectedAction) {
      removeAllButSelected(nodes);
    }
    updateGraph(action instanceof DisabledByDefaultAction ? ((DisabledByDefaultAction) action).isSelectedByDefault() : true);
  }
  
  /**
   * A GraphUndoEdit that replays recorded changes on this view's canvas and maps.
   */
  public class GraphUpdate extends GraphUndoEdit {
    /**
     * Returns null for an r with no MethodNode, so resolveNode also yields null for such nodes.
     */
    protected Long nodeIdOf(r node) {
      MethodNode<MethodDescriptor2> callGraphNode = methodNodes.get(node);
      return callGraphNode != null ? callGraphNode.getMethodDescriptor().getMethodId() : null;
    }

    @Override
    protected Map computeStates(List methodIdsToAdd, List methodIdsToDelete, List edgesToAdd, List edgesToClear, Map methodIdsToSetState) {

      for (Long methodId : (List<Long>) methodIdsToAdd) {
        nodeFor(methodId.longValue(), null);
      }
      
      for (MethodEdge callGraphEdge : (List<MethodEdge>) edgesToAdd) {
        if (Objects.equals(callGraphEdge.getAlgoData(), Boolean.FALSE)) {
          r source = nodesById.get(((MethodDescriptor2) callGraphEdge.getStartNode().getMethodDescriptor()).getMethodId());
          r target = nodesById.get(((MethodDescriptor2) callGraphEdge.getEndNode().getMethodDescriptor()).getMethodId());
          if (source != null && target != null) {
            callGraphEdge.setAlgoData(Boolean.TRUE);
            c.c.f edge = graph.a(source, target);
            edgesByKey.put(edge, callGraphEdge);
          }
        }
      }

      // For each edge to clear, scans the l() edges of its start method's r and removes those
      // whose d() maps to the edge's end method. Matching edges are marked undrawn and taken out
      // of edgesByKey before graph.c removes them.
      for (MethodEdge callGraphEdge : (List<MethodEdge>) edgesToClear) {
        r node = nodesById.get(((MethodDescriptor2) callGraphEdge.getStartNode().getMethodDescriptor()).getMethodId());
        if (node != null) {

          c.c.g eit = node.l();

          while (eit.d()) {
            c.c.f edge = eit.h();
            if (Objects.equals(Long.valueOf(methodNodes.get(edge.d()).getMethodDescriptor().getMethodId()),
                              Long.valueOf(((MethodDescriptor2) callGraphEdge.getEndNode().getMethodDescriptor()).getMethodId()))) {
              callGraphEdge.setAlgoData(Boolean.FALSE);
              edgesByKey.remove(edge);
              graph.c(edge);
            }
            eit.b();
          }
        }
      }

      // Captures getStyle() of each deleted or restyled expandable node before it changes, keyed
      // by method id, and returns the map to the caller.
      Map previousStates = new HashMap();
      for (Long methodId : (List<Long>) methodIdsToDelete) {
        r node = nodesById.remove(methodId);
        if (node != null) {

          gt style = graph.l(node);
          if (style instanceof ExpandableNode) {
            previousStates.put(methodId, ((ExpandableNode)style).getStyle());
          }

          methodNodes.remove(node);
          graph.c(node);
        }
      }
      
      if (methodIdsToSetState != null) {
        for (Map.Entry entry : (Set<Map.Entry>) methodIdsToSetState.entrySet()) {
          r node = nodesById.get((Long) entry.getKey());
          if (node != null) {
            gt style = graph.l(node);
            if (style instanceof ExpandableNode) {
              ExpandableNode diffable = (ExpandableNode) style;
              previousStates.put((Long) entry.getKey(), diffable.getStyle());

              // Each value must be a NodeStyle; its highlight flag sets expandDisabled and its
              // expansion value sets the expansion state.
              diffable.setExpandDisabled(((NodeStyle) entry.getValue()).isHighlighted());
              diffable.setExpansionState(((NodeStyle) entry.getValue()).getExpansion());
            }
          }
        }
      }
      
      recomputeScale();
  
      zoomToFit();
      
      if (focusNode != null) {
        r node = nodesById.get((Long) focusNode);
        if (node != null) {
          setFocusNode(node, true);
        }
      }
      canvas.F();

      return previousStates;
    }

    @Override
    protected Object resolveNode(r node) {
      return nodeIdOf(node);
    }
  }
  
  protected GraphUpdate createGraphUpdate() {
    return new GraphUpdate();
  }

  /**
   * Removes one method's node and every edge touching it. Before each change it records the node
   * and each neighbor in the update. For edges whose c() is the removed node, the d() neighbor
   * gets expansion turned back on; for the other edges, the c() neighbor is set to UNEXPANDED.
   * Each MethodEdge is marked undrawn so it can be drawn again later.
   */
  protected void removeMethodNode(r node, GraphUpdate model, boolean leaveEdges) {
    MethodNode callGraphNode = methodNodes.remove(node);
    if (callGraphNode != null) {
      model.recordNode(((MethodDescriptor2) callGraphNode.getMethodDescriptor()).getMethodId(), graph.l(node));

      c.c.g eit = node.j();
      while (eit.d()) {
        c.c.f edge = eit.h();
        if (edge.c() == node) {
          ExpandableNode target = expandableNodeOf(graph, edge.d());
          model.recordGraphNode(edge.d(), target);
          target.setExpandDisabled(false);
        } else {
          ExpandableNode source = expandableNodeOf(graph, edge.c());
          model.recordGraphNode(edge.c(), source);
          source.setExpansionState(ExpansionState.UNEXPANDED);
        }
        graph.c(edge);
        
        MethodEdge callGraphEdge = edgesByKey.remove(edge);
        model.recordRemovedEdge(callGraphEdge);
        callGraphEdge.setAlgoData(Boolean.FALSE);

        eit.b();
      }

      removeNodeView(node);
      
      long id = ((MethodDescriptor2) callGraphNode.getMethodDescriptor()).getMethodId();
      nodesById.remove(id);
      
      if (leaveEdges) {
        model.setFocus(id);
      }
    }
  }

  @Override
  protected void onSelectionChanged(boolean hasSelection) {
    
    boolean method = hasSelection && getSelectedNodes().size() == 1;
    getCollapseAction().setEnabled(hasSelection);
    getExpandActionItem().setEnabled(hasSelection);
    defaultAction.setEnabled(hasSelection);

    showSourceAction.setEnabled(method);
    showBytecodeAction.setEnabled(method);

    getRemoveNodeAction().setEnabled(hasSelection);
    getRemoveUnconnectedAction().setEnabled(hasSelection);
    getRemoveAllButSelectedAction().setEnabled(hasSelection);
    frontend.getActionGroup().setStateFlags(method, false, false);
  }
  
  public RemoveUnconnectedAction getRemoveUnconnectedAction() {
    return removeUnconnectedAction;
  }

  public RemoveAllButSelectedAction getRemoveAllButSelectedAction() {
    return removeAllButSelectedAction;
  }
  
  public ZoomAction getZoomIn() {
    return zoomIn;
  }

  public ZoomAction getZoomOut() {
    return zoomOut;
  }

  public FitContentAction getFitToScreen() {
    return fitToScreen;
  }

  public ZoomTo100Action getZoomReset() {
    return zoomReset;
  }

  public ShowCalledNodesAction getCollapseAction() {
    return collapseAction;
  }

  public ShowCallingNodesAction getExpandActionItem() {
    return expandAction;
  }

  public RemoveNodeAction getRemoveNodeAction() {
    return removeNodeAction;
  }

  /**
   * With updates enabled and the RUNNING scope the value is written as an event count; in every
   * other case it is written as a time in the given scale.
   */
  private String formatTime(long time, TimeScale newStyle) {
    StringBuilder buf = new StringBuilder();
    if (getFrontendView().getSessionState().isUpdateEnabled() && model.getThreadInfo() == CallTreeScope.RUNNING) {
      ValueFormatter.appendEvents(buf, time);
    } else {
      ValueFormatter.appendValue(buf, time, StatisticsUnit.TIME, newStyle);
    }
    return buf.toString();
  }

  @Override
  protected void onDoubleClick() {
    defaultAction.actionPerformed(new ActionEvent(this, 0, null));
  }

  @Override
  protected String getTitle() {
    return CpuMessages.getString("call.graph.view.title");
  }

  @Override
  protected void appendNodeLabel(StringBuilder childs, r node) {
    MethodNode item = (MethodNode) methodNodes.get(node);
    if (item != null) {
      StringBuilder node2 = new StringBuilder();
      appendMethodText(node2, (MethodDescriptor2) item.getMethodDescriptor(),
          valueFormat.copy()
            .setAbbreviatePackage(false)
            .setSeparator("."));
      HtmlUtils.appendLink(childs, node2.toString(), false, false);
    }
  }

  @Override
  protected String getEdgeTooltip(c.c.f edge) {
    MethodEdge callGraphEdge = (MethodEdge) edgesByKey.get(edge);
    if (callGraphEdge != null) {
      StringBuilder buf = new StringBuilder();
      buf.append(formatTime(callGraphEdge.getValue(), TimeScale.AUTOMATIC));
      if (callGraphEdge.getCount() > 0) {
        buf.append(", ").append(callGraphEdge.getCount()).append(" ").append(getCountUnit());
      }
      return buf.toString();
    }
    return null;
  }
  
  @Override
  protected String getTooltipText(dr handle) {
    c.c.f edge = handle.o();
    MethodEdge callGraphEdge = (MethodEdge) edgesByKey.get(edge);
    MethodDescriptor2 method;
    if (callGraphEdge != null) {
      StringBuilder buf = new StringBuilder();
      buf.append("<html>").append(formatTime(callGraphEdge.getValue(), TimeScale.AUTOMATIC));
      if (callGraphEdge.getCount() > 0) {
        buf.append(", ").append(callGraphEdge.getCount()).append(" ").append(getCountUnit());
      }

      appendEdgeEnd(buf, edge, true, "<br>" + CpuMessages.getString("from.method.label") + " ");
      appendEdgeEnd(buf, edge, false, "<br>" + CpuMessages.getString("to.method.label") + " ");
      return buf.toString();
    } else {
      r node2 = handle.m();
      if (node2 != null) {
        MethodNode node = (MethodNode) methodNodes.get(node2);
        
        boolean addSignature = frontend.isTrackingEnabled() && getAggregationLevel() == AggregationLevel.METHOD;

        if (node != null && (isShowValueFormat() || addSignature)) {
          StringBuilder buf = new StringBuilder("<html>");
          if (isShowValueFormat()) {
            node = (MethodNode) methodNodes.get(node2);
            appendMethodText(buf, (MethodDescriptor2) node.getMethodDescriptor(),
                valueFormat.copy()
                  .setAbbreviatePackage(false)
                  .setTrimmed(false));
          }

          if (addSignature) {
            method = (MethodDescriptor2) node.getMethodDescriptor();
            if (isShowValueFormat()) {
              buf.append("<br>");
            }
            appendSignature(buf, method);
          }
          return buf.toString();
        }
      }
    }
    return null;
  }
  
  public AggregationLevel getAggregationLevel() {
    return model.getSelectedNode();
  }

  /**
   * Writes the escaped method name and its parameters, and also closes the html tag opened by
   * getTooltipText. A verbose signature containing a comma is split so each parameter goes on its
   * own indented line with commas between them; one without a comma is written as is.
   */
  private void appendSignature(StringBuilder buf, MethodDescriptor2 entry) {
    buf.append(escapeHtml(entry.getMethodName())).append("(");
    String signature = SignatureParser.getVerbose(entry.getMethodSignature());
    int paren = signature.indexOf(',');
    if (paren > -1) {
      StringTokenizer tok = new StringTokenizer(signature, ",");
      while (tok.hasMoreTokens()) {
        buf.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append(tok.nextToken().trim());
        if (tok.hasMoreTokens()) {
          buf.append(",");
        }
      }
    } else {
      buf.append(signature);
    }
    buf.append(")</html>");
  }

  /**
   * Only "<" and ">" are replaced; the method name passes through otherwise unchanged.
   */
  private static String escapeHtml(String value) {
    return value.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  public Action getShowSourceAction() {
    return showSourceAction;
  }

  public Action getShowBytecodeAction() {
    return showBytecodeAction;
  }
  
  public LayoutAction getLayoutAll() {
    return layoutActionAll;
  }

  public LayoutAction getLayoutTree() {
    return layoutActionTree;
  }

  public LayoutAction getLayoutCircle() {
    return layoutActionCircle;
  }

  public LayoutAction getLayoutRadial() {
    return layoutActionRadial;
  }
  
  /**
   * Looks up the method behind the focus node; returns null when there is no focus node or it has
   * no MethodNode, which the source and bytecode actions treat as nothing to show.
   */
  public MethodDescriptor2 getSelectedMethod() {
    MethodNode callGraphNode = methodNodes.get(getFocusNode());
    if (callGraphNode == null) {
      return null;
    }
    return (MethodDescriptor2) callGraphNode.getMethodDescriptor();
  }
  
  private DisplaySettings getDisplaySettings() {
    return ((FrontendContext) getFrontendView().getFrontendContext()).getDisplaySettings();
  }

  @Override
  protected boolean isOverviewEnabled() {
    return false;
  }

  public float getThreshold() {
    return threshold;
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  @Override
  public void close() {
    super.close();
    frontend.notifyViewClosed();
  }

  public boolean isShowPercentValue() {
    return showPercent;
  }
  
  /**
   * Only a change rebuilds labels, since showPercent decides whether averages appear in them.
   */
  public void setShowPercent(boolean showPercent) {
    if (this.showPercent != showPercent) {
      this.showPercent = showPercent;
      refreshColors();
    }
  }
  
  /**
   * Builds the graph around the single method, then focuses its node if it was created.
   */
  public void selectMethod(long methodId) {
    showSelection(Selections.of(methodId));
    r node = nodesById.get(methodId);
    if (node != null) {
      setFocusNode(node, true);
    }
  }
  
  /**
   * Picks the invocation unit when the current thread scope counts invocations, and the event unit
   * otherwise.
   */
  private String getCountUnit() {
    return model.getThreadInfo().countsInvocations() ?
        Messages2.getString("invocations.abbreviation") :
              Messages2.getString("events.abbreviation");
  }

  @Override
  protected GraphUndoEdit createUndoEdit() {
    return createGraphUpdate();
  }

  @Override
  protected void removeNode(r node, GraphUndoEdit model, boolean leaveEdges) {
    removeMethodNode(node, (GraphUpdate)model, leaveEdges);
  }

  @Override
  public ViewPanel getView() {
    return getFrontendView();
  }
  
  /**
   * Opens the focused method's source through the application, then refreshes the selection; it
   * starts disabled until onSelectionChanged sees exactly one node.
   */
  private class ShowSourceAction extends ToolbarAction {
    public ShowSourceAction() {
      putValue(Action.NAME, Messages2.getString("show.source.action"));
      putValue(Action.SMALL_ICON, Icons.SOURCE_ICON);
      putValue(Action.ACCELERATOR_KEY, SourceActions.SHOW_SOURCE_KEY);
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      MethodDescriptor2 entry = getSelectedMethod();
      if (entry == null) {
        return;
      }

      FrontendContext frontendContext = (FrontendContext) getFrontendView().getFrontendContext();
      FrontendApplication.getInstance().showEntrySource(frontendContext, entry.getClassInfo(), entry, frontendContext.getSessionConf(),
          frontendContext.getDisplaySettings());

      refreshSelection(true);
    }
  }

  /**
   * Same flow as ShowSourceAction, but it opens bytecode and has no accelerator key.
   */
  private class ShowBytecodeAction extends ToolbarAction {
    public ShowBytecodeAction() {
      putValue(Action.NAME, Messages2.getString("show.bytecode.action"));
      putValue(Action.SMALL_ICON, Icons.BYTECODE_ICON);
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      MethodDescriptor2 entry = getSelectedMethod();
      if (entry == null) {
        return;
      }

      FrontendContext frontendContext = (FrontendContext) getFrontendView().getFrontendContext();
      FrontendApplication.getInstance().showEntryBytecode(frontendContext, entry.getClassInfo(), entry, frontendContext.getSessionConf(),
          frontendContext.getDisplaySettings());

      refreshSelection(true);
    }
  }

  public static class RemoveNodeAction extends DisabledByDefaultAction {
    
    private static final Icon largeIcon = Dialogs.loadIcon("delete_24.png");
    private static final Icon smallIcon = Dialogs.loadIcon("delete_16.png");
    
    public RemoveNodeAction(GraphPanel viewPanel) {
      super(viewPanel);
      putValue(NAME, Messages2.getString("remove.node.action"));
      putValue(SMALL_ICON, smallIcon);
      putValue("largeIcon", largeIcon);
      putValue(SHORT_DESCRIPTION, Messages2.getString("remove.node.from.graph.description"));
    }

    /**
     * Returning false means updateGraph does not refit the view after a node is removed.
     */
    @Override
    public boolean isSelectedByDefault() {
      return false;
    }
  }

  public static class RemoveUnconnectedAction extends DisabledByDefaultAction {

    private static final Icon largeIcon = Dialogs.loadIcon("garbage_24.png");
    private static final Icon smallIcon = Dialogs.loadIcon("garbage_16.png");
    
    public RemoveUnconnectedAction(GraphPanel viewPanel) {
      super(viewPanel);
      putValue(NAME, CpuMessages.getString("remove.unconnected.methods.action"));
      putValue(SMALL_ICON, smallIcon);
      putValue("largeIcon", largeIcon);
      putValue(SHORT_DESCRIPTION, CpuMessages.getString("remove.unconnected.methods.description"));
    }

    /**
     * As with node removal, the view is not refit after unconnected methods are removed.
     */
    @Override
    public boolean isSelectedByDefault() {
      return false;
    }
  }
  
  /**
   * Uses the shared tool icon as its small icon and keeps the inherited isSelectedByDefault, which
   * addNodeActions passes to updateGraph.
   */
  public static class RemoveAllButSelectedAction extends DisabledByDefaultAction {

    private static final Icon largeIcon = Dialogs.toolIcon;

    public RemoveAllButSelectedAction(GraphPanel viewPanel) {
      super(viewPanel);
      putValue(NAME, Messages2.getString("remove.all.but.selected.nodes.action"));
      putValue(SMALL_ICON, largeIcon);
      putValue(SHORT_DESCRIPTION, Messages2.getString("remove.all.but.selected.nodes.description"));
    }
  }
}
