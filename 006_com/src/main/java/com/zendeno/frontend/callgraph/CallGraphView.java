/*
 * Shows a call graph from AllocationStats as a graph on the inherited canvas, growing it node by
 * node as the user expands callers or callees. loadData must run first, because it builds the key,
 * node and edge maps, clears the graph and sums totalWeight; markNodes and focusNodes then queue
 * method ids, and updateGraph drains the queues through connectPending, recolors nodes and edges,
 * and pads the world rectangle. A ReferenceEdge's user data is Boolean.TRUE while it is drawn and
 * FALSE otherwise, and connectPending, layoutNodes and setMinPercent all read or reset that flag.
 * Edges to nodes below the minimum-percent threshold are held in pendingEdges instead of being
 * drawn.
 */
package com.zendeno.frontend.callgraph;

import app.layout3.NodeRealizer;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.Hit;
import app.layout3.Node2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.MenuToolbarAction;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ReferenceEdge;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.tools.ThreadSelectionPanel;
import com.zendeno.frontend.callgraph.actions.ShowSignatureTooltipsAction;
import com.zendeno.frontend.callgraph.actions.ShowCalledNodesAction;
import com.zendeno.frontend.callgraph.actions.ShowCallingNodesAction;
import com.zendeno.frontend.callgraph.actions.ShowAdjacentNodesAction;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.view.graph.FitContentAction;
import com.zendeno.frontend.view.graph.GraphView;
import com.zendeno.frontend.view.graph.GraphViewBase;
import com.zendeno.frontend.view.graph.LayoutAction;
import com.zendeno.frontend.view.graph.LayoutListener;
import com.zendeno.frontend.view.common.graph.NodeView;
import com.zendeno.frontend.view.graph.ZoomAction;
import com.zendeno.frontend.view.graph.ZoomFitAction;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.threads.selector.ThreadCellRenderer;
import com.zendeno.frontend.threads.selector.ThreadStatusPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class CallGraphView extends GraphView implements LayoutListener {
	/**
	 * Class-level icons, loaded once and shared by every instance of the view.
	 */
	static final ImageIcon sourceIcon = FrontendUtil.loadImage("source_16.png");
	static final ImageIcon bytecodeIcon = FrontendUtil.loadImage("bytecode_16.png");

	ThreadSelectionPanel selectionPanel = new ThreadSelectionPanel();

	private CallGraphView2 owner;
	private AllocationStats data;
	/**
	 * Maps a method id (Long) to its graph node, so each id gets at most one node while it is in
	 * this map.
	 */
	private HashMap nodesByKey;
	/**
	 * Maps a graph node back to its CallGraphNode statistics; layoutNodes removes an entry when
	 * the node is deleted.
	 */
	private HashMap nodeData;
	/**
	 * Maps each drawn graph edge to the ReferenceEdge it came from, read for edge colors and
	 * tooltips.
	 */
	private HashMap edgeData;

	private boolean showTotal = false;
	private boolean scaleOverAll = false;

	/**
	 * Edges not drawn because their far node fell below minPercent; setMinPercent prunes this set.
	 */
	private HashSet pendingEdges;
	private static final Color hotColor = new Color(219, 51, 36);
	/**
	 * Eleven colors from light gray to hotColor, indexed 0 to 10 by getHeatColor.
	 */
	private static final Color[]
			heatPalette = {
					new Color(229, 229, 229),
					new Color(224, 201, 192),
					new Color(224, 182, 167),
					new Color(223, 166, 148),
					new Color(223, 149, 129),
					new Color(222, 134, 113),
					new Color(222, 122, 99),
					new Color(222, 104, 81),
					new Color(221, 88, 65),
					new Color(220, 71, 50),
					hotColor,
			};

	/**
	 * Outgoing edge colors: index 0 is the default, 1 marks a medium share and 2 a large share,
	 * chosen in colorEdges.
	 */
	private static final Color[] edgeColors = {Color.DARK_GRAY, new Color(162, 75, 81), hotColor};

	/**
	 * Ids queued for caller or callee expansion; connectPending consumes and clears both sets.
	 */
	private Set expandCallers;
	private Set expandCallees;

	private ShowCallingNodesAction callersAction = new ShowCallingNodesAction(this);
	private ShowCalledNodesAction calleesAction = new ShowCalledNodesAction(this);
	private ShowAdjacentNodesAction refreshAction = new ShowAdjacentNodesAction(this);
	private RemoveNodeAction removeAction = new RemoveNodeAction(this);
	private RemoveUnconnectedAction pruneAction = new RemoveUnconnectedAction(this);
	private RemoveAllButSelectedAction filterAction = new RemoveAllButSelectedAction(this);
	private Action expandAllAction = new ShowSourceAction(this);
	private Action collapseAllAction = new ShowBytecodeAction(this);

	/**
	 * The two zoom factors are reciprocals, so one zoom in followed by one zoom out gives back the
	 * same scale.
	 */
	private ZoomAction zoomInAction = new ZoomAction(this, 4.0 / 3);
	private ZoomAction zoomOutAction = new ZoomAction(this, 3.0 / 4);
	private FitContentAction zoomFitAction = new FitContentAction(this);
	private ZoomFitAction zoomSelectionAction = new ZoomFitAction(this);

	private ShowSignatureTooltipsAction autoLayoutAction;
	private LayoutAction treeLayoutAction = new LayoutAction(this, 1);
	private LayoutAction flowLayoutAction = new LayoutAction(this, 4);
	private LayoutAction spiralLayoutAction = new LayoutAction(this, 2);
	private LayoutAction gridLayoutAction = new LayoutAction(this, 3);
	private ButtonGroup layoutGroup;
	private MenuToolbarAction layoutMenuButton;
	/**
	 * Sum of inherited values over all nodes from the last loadData, never 0, used as the base of
	 * the minPercent threshold.
	 */
	private long totalWeight;
	private float minPercent;

	public static final Icon layoutIcon = FrontendUtil.loadImage("layouter_16.png");

	private CallGraphMenu selectionHandler;

	private boolean showAverage;

	/**
	 * The popup menu must be installed before createMenus, which tells the same selection handler
	 * nothing but later calls use it; createMenus also has to run before createToolbar because the
	 * toolbar reads layoutMenuButton.
	 */
	public CallGraphView(CallGraphView2 owner) {
		super(owner, 1);
		this.owner = owner;
		autoLayoutAction = new ShowSignatureTooltipsAction(owner);

		selectionHandler = new CallGraphMenu(this);
		installPopupMenu(selectionHandler);

		setIgnoreWheel(true);
		add(selectionPanel, BorderLayout.NORTH);

		Graph graph = canvas.getGraph();
		// Wraps the default node factory in a NodeView, so every node created afterwards has a
		// NodeView realizer, which getNodeView casts to.
		graph.setNodeFactory(new NodeView(graph.getNodeFactory()));
		NodeRealizer node = graph.getNodeFactory();
		// Labels from buildNodeLabel span two lines, the method line and the statistics line, so
		// nodes are 1.5 times the default height.
		node.setHeight(node.getHeight() * 1.5);
		graph.getEdgeFactory().setTargetArrow(Node2.STANDARD);
		// Binds the DELETE key on the canvas to removeAction through the "remove" action key.
		canvas.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "remove");
		canvas.getActionMap().put("remove", removeAction);
		createMenus();
		add(createToolbar(), BorderLayout.WEST);
	}

	private void createMenus() {
		MenuBuilder rootMenu = getHorizontalModel();
		rootMenu.addAction(calleesAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(callersAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(removeAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(pruneAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(filterAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);

		rootMenu.addAction(expandAllAction, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(collapseAllAction, MenuBuilder.PRIORITY_NORMAL);

		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		JMenuItem autoLayoutMenuItem = new JCheckBoxMenuItem(autoLayoutAction);
		autoLayoutMenuItem.setModel(autoLayoutAction.getToggleModel());
		rootMenu.addItem(autoLayoutMenuItem, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);

		JMenu zoomMenu = new KeyBindings("Zoom");
		zoomMenu.setIcon(FrontendUtil.spacerIcon);
		zoomMenu.add(zoomInAction);
		zoomMenu.add(zoomOutAction);
		zoomMenu.add(zoomSelectionAction);
		zoomMenu.add(zoomFitAction);
		rootMenu.addItem(zoomMenu, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addAction(getExportAction(), MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);

		// The four layout radio items share one ButtonGroup, so only one layout is selected at a
		// time.
		layoutGroup = new ButtonGroup();
		JMenu buttonMenu = new JMenu();
		layoutGroup.add(buttonMenu.add(new JRadioButtonMenuItem(treeLayoutAction)));
		layoutGroup.add(buttonMenu.add(new JRadioButtonMenuItem(flowLayoutAction)));
		layoutGroup.add(buttonMenu.add(new JRadioButtonMenuItem(spiralLayoutAction)));
		layoutGroup.add(buttonMenu.add(new JRadioButtonMenuItem(gridLayoutAction)));

		JMenu layoutMenu = new KeyBindings("Layout");
		layoutMenu.setIcon(layoutIcon);
		// Each duplicate item reuses the model of its original, so the toolbar menu and the Layout
		// submenu always show the same selected layout.
		for (Enumeration e = layoutGroup.getElements(); e.hasMoreElements();) {
			JRadioButtonMenuItem b = (JRadioButtonMenuItem) e.nextElement();
			JRadioButtonMenuItem dup = new JRadioButtonMenuItem(b.getAction());
			dup.setModel(b.getModel());
			layoutMenu.add(dup);
		}
		rootMenu.addItem(layoutMenu, MenuBuilder.PRIORITY_NORMAL);
		rootMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);

		layoutMenuButton = new MenuToolbarAction(buttonMenu, 0);
		layoutMenuButton.setEnabled(true);

		// The tree layout starts as the selected radio item.
		selectLayout(treeLayoutAction);
	}

	private void selectLayout(LayoutAction layoutAction) {
		// Selects the radio item whose action is the given one; if none matches, the selection is
		// left as it is.
		Enumeration e = layoutGroup.getElements();
		while (e.hasMoreElements()) {
			JRadioButtonMenuItem mb = (JRadioButtonMenuItem) e.nextElement();
			if (layoutAction == mb.getAction()) {
				layoutGroup.setSelected(mb.getModel(), true);
				break;
			}
		}
	}

	@Override
	public void onLayoutSelected(LayoutAction layoutAction) {
		selectionHandler.setSelectedAction(layoutAction);
		selectLayout(layoutAction);

		// Repaints the whole frame content pane synchronously before the new layout algorithm is
		// set and run.
		JComponent content = (JComponent) ((FrontendFrame) getOwner().getSession()).getContentPane();
		content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
		setLayoutAlgorithm(layoutAction.getLayoutType());
	}

	public ShowSignatureTooltipsAction getAutoLayoutAction() {
		return autoLayoutAction;
	}

	private JComponent createToolbar() {
		JPanel toolbar = new JPanel(new MigLayout("insets 0 3 0 3, wrap", "[]", "[]0"));
		toolbar.add(ButtonUtils.applyDefaultStyle(calleesAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(callersAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(removeAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(pruneAction.createButton(false)));
		toolbar.add(createSpacer());
		toolbar.add(ButtonUtils.applyDefaultStyle(zoomInAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(zoomOutAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(zoomSelectionAction.createButton(false)));
		toolbar.add(ButtonUtils.applyDefaultStyle(zoomFitAction.createButton(false)));
		toolbar.add(createSpacer());
		JButton layoutToolbarButton = layoutMenuButton.createButton(false);
		layoutToolbarButton.setIcon(layoutIcon);
		layoutToolbarButton.setToolTipText("Select a layout for the reference graph");
		toolbar.add(ButtonUtils.applyDefaultStyle(layoutToolbarButton));
		return toolbar;
	}

	private Component createSpacer() {
		return Box.createVerticalStrut(6);
	}

	public CallGraphView2 getOwner() {
		return owner;
	}

	/**
	 * Adds three label/value rows for the current thread selection, thread status and aggregation
	 * level after the ones the superclass adds.
	 */
	public void onNodesLoaded(List nodes) {
		super.onNodesLoaded(nodes);
		ThreadStatusPainter statusPainter = new ThreadStatusPainter(null, Color.BLACK);
		ThreadState status = selectionPanel.getStatus();
		Object node = selectionPanel.getNode();
		GroupingType aggregationLevel = selectionPanel.getAggregationLevel();
		
		statusPainter.setStatus(status);
		nodes.add(new SelectableItem("Thread selection", ThreadCellRenderer.getLabel(node),
				ThreadCellRenderer.getIcon(node)));
		nodes.add(new SelectableItem("Thread status", status.getLabel(), statusPainter));
		nodes.add(new SelectableItem("Aggregation level", aggregationLevel.getLabel(), null));
	}

	public void resetView() {
		clearSelection();
		canvas.getGraph().clear();
		canvas.setViewPoint(0, 0);
	}

	public ThreadSelectionPanel getSelectionPanel() {
		return selectionPanel;
	}

	public boolean getShowTotal() {
		return showTotal;
	}

	public void setShowTotal(boolean showTotal) {
		this.showTotal = showTotal;
	}

	public boolean getScaleOverAll() {
		return scaleOverAll;
	}

	public void setScaleOverAll(boolean scaleOverAll) {
		this.scaleOverAll = scaleOverAll;
	}

	/**
	 * Resets all per-load state; any node, edge or pending entry from an earlier load is dropped
	 * with it.
	 */
	public void loadData(AllocationStats data, GroupingType aggregationLevel, Object node, ThreadState status) {
		this.data = data;
		expandCallers = new HashSet();
		expandCallees = new HashSet();
		nodesByKey = new HashMap();
		nodeData = new HashMap();
		edgeData = new HashMap();
		pendingEdges = new HashSet();

		// Panel updates go to the event dispatch thread through SwingUtils.runOnEdt.
		SwingUtils.runOnEdt(new AggregationUpdateTask(this, aggregationLevel, node, status));
		clearSelection();
		canvas.getGraph().clear();
		// Marks every edge as not drawn, so connectPending may draw each one again for the new
		// graph.
		for (Iterator it = data.getItems().iterator(); it.hasNext();) {
			ReferenceEdge edge = (ReferenceEdge) it.next();
			edge.setUserData(Boolean.FALSE);
		}

		totalWeight = 0;
		for (Iterator iterator = data.getStatsByKey().values().iterator(); iterator.hasNext();) {
			CallGraphNode stats = (CallGraphNode) iterator.next();
			totalWeight += stats.getInherited();
		}
		// A zero sum becomes 1 so the threshold products in getOrCreateNode and setMinPercent are
		// taken against a nonzero base.
		if (totalWeight == 0) {
			totalWeight = 1;
		}
	}

	/**
	 * Expands both callers and callees of the given ids, then centers on the one node, or fits the
	 * whole graph when there are several or none.
	 */
	public void focusNodes(Collection callers) {
		markNodes(callers, true, true);

		if (callers.size() == 1) {
			Long callerKey = (Long) callers.iterator().next();
			selectNode(callerKey);
		} else {
			Graph graph = canvas.getGraph();
			Rectangle graphBounds = graph.getBounds();
			canvas.setCenter(graphBounds.getCenterX(), graphBounds.getCenterY());
			// Pads the graph bounds by 50 on each side, so bounds (10, 20, 300, 200) give a world
			// rect of (-40, -30, 400, 300).
			canvas.setWorldRect((int) graphBounds.getX() - 50, (int) graphBounds.getY() - 50,
					(int) graphBounds.getWidth() + 100, (int) graphBounds.getHeight() + 100);
			canvas.updateView();
		}
	}

	/**
	 * Queues the ids and rebuilds immediately; the ids must be keys of data.getStatsByKey(), since
	 * connectPending dereferences their stats.
	 */
	public void markNodes(Collection nodes, boolean expandCallers, boolean expandCallees) {
		if (expandCallers) {
			CallGraphView.this.expandCallers.addAll(nodes);
		}
		if (expandCallees) {
			CallGraphView.this.expandCallees.addAll(nodes);
		}
		updateGraph();
	}

	/**
	 * Rebuilds the graph, then runs ResetOptionsTask through FrontendUtil.invokeSafely.
	 */
	public void refreshView() {
		updateGraph();
		FrontendUtil.invokeSafely(new ResetOptionsTask(this));
	}

	private void updateGraph() {
		connectPending();
		applyLayout();
		// Zeroing the world rect before updateWorldRect makes it be recomputed from the graph
		// alone, then it is padded by 50 on each side.
		canvas.setWorldRect(0, 0, 0, 0);
		canvas.updateWorldRect();

		Rectangle bounds = canvas.getWorldRect();
		canvas.setWorldRect((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100,
				(int) bounds.getHeight() + 100);
	}

	/**
	 * For each queued id, draws the not yet drawn edges into it (callers) or out of it (callees)
	 * and creates the far nodes as needed.
	 */
	private void connectPending() {
		Graph graph = canvas.getGraph();
		for (Iterator iter1 = expandCallers.iterator(); iter1.hasNext();) {
			Long id = (Long) iter1.next();
			Node3 n1 = getOrCreateNode(graph, id, false);
			CallGraphNode node = (CallGraphNode) data.getStatsByKey().get(id);
			NodeView node1 = getNodeView(graph, n1);
			node1.setCallersExpanded(true);

			for (Iterator iter2 = node.getEdges().iterator(); iter2.hasNext();) {
				ReferenceEdge edge = (ReferenceEdge) iter2.next();
				// Edges whose source id is 0 are skipped in both loops.
				if (edge.getSourceId().longValue() != 0) {
					if (edge.getUserData().equals(Boolean.FALSE) && edge.getTargetId().equals(id)) {
						// The caller node is created with the threshold applied, so a caller below
						// minPercent yields null and the edge is kept as pending with incoming
						// false.
						Node3 n2 = getOrCreateNode(graph, edge.getSourceId(), true);
						if (n2 != null) {
							edge.setUserData(Boolean.TRUE);
							Edge e = graph.createEdge(n2, n1);
							edgeData.put(e, edge);
						} else
							pendingEdges.add(new PendingEdge(edge, (CallGraphNode) data.getStatsByKey().get(edge
									.getSourceId()), n1, false));
					}
				}
			}
		}
		// Clearing the queue keeps a later updateGraph from expanding the same ids again.
		expandCallers.clear();

		for (Iterator iter1 = expandCallees.iterator(); iter1.hasNext();) {
			Long id = (Long) iter1.next();
			Node3 n1 = getOrCreateNode(graph, id, false);
			CallGraphNode node = (CallGraphNode) data.getStatsByKey().get(id);
			NodeView node1 = getNodeView(graph, n1);
			node1.setCalleesExpanded(true);

			for (Iterator iter2 = node.getEdges().iterator(); iter2.hasNext();) {
				ReferenceEdge edge = (ReferenceEdge) iter2.next();
				if (edge.getSourceId().longValue() != 0) {
					if (edge.getUserData().equals(Boolean.FALSE) && edge.getSourceId().equals(id)) {
						// Same as the caller loop but from source to target; a callee below the
						// threshold is kept as pending with incoming true.
						Node3 n2 = getOrCreateNode(graph, edge.getTargetId(), true);
						if (n2 != null) {
							edge.setUserData(Boolean.TRUE);
							Edge e = graph.createEdge(n1, n2);
							edgeData.put(e, edge);
						} else
							pendingEdges.add(new PendingEdge(edge, (CallGraphNode) data.getStatsByKey().get(edge
									.getTargetId()), n1, true));
					}
				}
			}
		}
		expandCallees.clear();
		// Colors are recomputed for every node on the canvas, not only the new ones.
		updateNodeWeights(graph);
	}

	private NodeView getNodeView(Graph graph, Node3 n1) {
		return (NodeView) graph.getNodeRealizer(n1);
	}

	private void updateNodeWeights(Graph graph) {
		// maxWeight starts at 1, so the later division never divides by zero and all-zero weights
		// give heat index 0.
		long maxWeight = 1;
		// With scaleOverAll the scale is the largest weight among all nodes in the data, otherwise
		// only among nodes now on the canvas, so colors change as nodes are added.
		if (scaleOverAll) {
			for (Iterator iter = data.getStatsByKey().values().iterator(); iter.hasNext();) {
				CallGraphNode nodeStats = (CallGraphNode) iter.next();
				long weight = showTotal ? nodeStats.getTotal() : nodeStats.getInherited();
				if (weight > maxWeight) {
					maxWeight = weight;
				}
			}
		} else {
			for (Iterator iter = nodesByKey.keySet().iterator(); iter.hasNext();) {
				Long key = (Long) iter.next();
				CallGraphNode nodeStats = (CallGraphNode) data.getStatsByKey().get(key);
				long weight = showTotal ? nodeStats.getTotal() : nodeStats.getInherited();
				if (weight > maxWeight) {
					maxWeight = weight;
				}
			}
		}

		for (Iterator i2 = nodesByKey.entrySet().iterator(); i2.hasNext();) {
			Map.Entry entry = (Map.Entry) i2.next();
			Node3 n2 = (Node3) entry.getValue();
			CallGraphNode nodeStats = (CallGraphNode) data.getStatsByKey().get(entry.getKey());
			long weight = showTotal ? nodeStats.getTotal() : nodeStats.getInherited();
			// Weight 300 with maxWeight 600 gives 0.5, which getHeatColor rounds to palette index
			// 5.
			graph.getNodeRealizer(n2).setFillColor(getHeatColor((double) weight / maxWeight));
			colorEdges(graph, n2);
		}
	}

	// Highlights the outgoing edges that carry a large share of the node's outgoing time.
	private void colorEdges(Graph graph, Node3 n2) {
		// Counts the outgoing edges and finds the largest getBytes value among them in one pass,
		// then colors them in a second pass.
		long maxWeight = 0;
		long countOut = 0;

		for (EdgeCursor cursor = n2.edges(); cursor.hasCurrent(); cursor.advance()) {
			Edge edge = cursor.edge();
			if (edge.source() == n2) {
				++countOut;
				ReferenceEdge refEdge = (ReferenceEdge) edgeData.get(edge);
				if (maxWeight < refEdge.getBytes()) {
					maxWeight = refEdge.getBytes();
				}
			}
		}

		for (EdgeCursor cursor = n2.edges(); cursor.hasCurrent(); cursor.advance()) {
			Edge edge = cursor.edge();
			if (edge.source() == n2) {
				EdgeRealizer realizer = graph.getEdgeRealizer(edge);
				ReferenceEdge refEdge = (ReferenceEdge) edgeData.get(edge);
				Color color = edgeColors[0];
				// With three or more outgoing edges and a max of 900, values above 594 get the hot
				// color and above 297 the medium color; with exactly two, values above 450 get the
				// medium color; a single edge keeps the default.
				if (countOut > 2) {
					if (refEdge.getBytes() > (long) (0.66 * maxWeight)) {
						color = edgeColors[2];
					} else if (refEdge.getBytes() > (long) (0.33 * maxWeight)) {
						color = edgeColors[1];
					}
				} else {
					if (countOut > 1) {
						if (refEdge.getBytes() > (long) (0.5 * maxWeight)) {
							color = edgeColors[1];
						}
					}
				}
				realizer.setLineColor(color);
			}
		}
	}

	// Maps a relative weight between 0 and 1 to a color of the heat palette.
	private Color getHeatColor(double weight) {
		// 0.47 rounds to index 5 and 1.0 to index 10; any value that rounds to 11 or more, or
		// below 0, falls back to index 0.
		int index = (int) Math.round(weight * 10);
		if (index >= heatPalette.length || index < 0) {
			index = 0;
		}
		return heatPalette[index];
	}

	/**
	 * Rebuilds every node label in place, so a change of showAverage shows without rebuilding the
	 * graph.
	 */
	private void refreshLabels() {
		Graph graph = canvas.getGraph();
		for (Iterator iterator = data.getStatsByKey().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Node3 node = (Node3) nodesByKey.get(entry.getKey());
			if (node != null) {
				NodeRealizer r = graph.getNodeRealizer(node);
				if (r != null) {
					CallGraphNode nodeStats = (CallGraphNode) entry.getValue();
					r.setText(buildNodeLabel(nodeStats));
					adjustNodeHeight(r);
				}
			}
		}
	}

	// Returns null when the threshold applies and the node's total time is below the minimum percentage.
	private Node3 getOrCreateNode(Graph graph, Long id, boolean londist) {
		// londist selects whether the minPercent threshold applies; an existing node is always
		// returned, whatever its weight.
		Node3 n2 = (Node3) nodesByKey.get(id);
		CallGraphNode nodeStats = (CallGraphNode) data.getStatsByKey().get(id);
		if (n2 == null) {
			// With totalWeight 2000 and minPercent 5, a node whose total is 90 gives 9000 < 10000
			// and is not created.
			if (londist && nodeStats.getTotal() * 100 < minPercent * totalWeight)
				return null;
			n2 = graph.createNode(0.0, 0.0, buildNodeLabel(nodeStats));
			adjustNodeHeight(graph.getNodeRealizer(n2));
			nodesByKey.put(id, n2);
			nodeData.put(n2, nodeStats);
		}
		return n2;
	}

	/**
	 * Builds the method line, a newline, then the Total and Inherent values and, when calls are
	 * known, the count line.
	 */
	private String buildNodeLabel(CallGraphNode nodeStats) {
		StringBuilder buffer = new StringBuilder();
		Long key = nodeStats.getId();
		appendMethodLabel(buffer, key);

		// Clamps the stored statistics themselves: a negative inherited value becomes 0 and a
		// total below inherited is raised to it, so later weights see the clamped values.
		if (nodeStats.getInherited() < 0) {
			nodeStats.setInherited(0);
		}
		if (nodeStats.getTotal() < nodeStats.getInherited()) {
			nodeStats.setTotal(nodeStats.getInherited());
		}
		int callCount = nodeStats.getCalls();

		buffer.append("\nTotal: ");
		appendValue(buffer, nodeStats.getTotal(), callCount);
		buffer.append(", Inherent: ");
		appendValue(buffer, nodeStats.getInherited(), callCount);
		if (callCount > 0) {
			buffer.append(", ");
			buffer.append(getCountUnit());
			buffer.append(": ");
			buffer.append(callCount);
		}
		return buffer.toString();
	}

	private void appendValue(StringBuilder buffer, long value, int count) {
		buffer.append(formatTime(value));
		// With averages on, the value is followed by its integer mean per call, so 1000 over 4
		// calls shows 250 in brackets; a count of 0 shows no average.
		if (showAverage && count > 0) {
			buffer.append(" [");
			buffer.append(formatTime(value / count));
			buffer.append("]");
		}
	}

	private void appendMethodLabel(StringBuilder buffer, Long key) {
		MethodInfo2 methodInfo = getCallDataModel().findMethod(key);
		// Ids the model cannot resolve are labelled "Filtered Calls".
		if (methodInfo == null) {
			buffer.append("Filtered Calls");
		} else {
			HeapClassData cd = methodInfo.getDeclaringType();
			if (cd == null) {
				buffer.append(methodInfo.getMethodName());
			} else {
				CallFormatter.appendCallSite(buffer, cd, methodInfo, 0, getGroupingType(), true, false,
						getCallDataModel());
			}
		}
	}

	private void selectNode(Long key) {
		Node3 node = (Node3) nodesByKey.get(key);
		centerOnNode(node);
	}

	/**
	 * Dispatches on the action type: expand actions queue node ids for updateGraph, removal
	 * removes each node, and the two filter actions hide nodes through the superclass; every
	 * branch ends with refreshView.
	 */
	@Override
	protected void prepareLayout(Node3 subEntry, LinkedHashSet nodes, Action action) {
		if (action instanceof GraphViewBase) {
			GraphViewBase expandAction = (GraphViewBase) action;
			List keys = new ArrayList();
			for (Iterator i = nodes.iterator(); i.hasNext();) {
				Node3 node = (Node3) i.next();
				CallGraphNode stats = (CallGraphNode) nodeData.get(node);
				// Nodes with no statistics entry, such as ones already removed, are skipped.
				if (stats != null) {
					keys.add(stats.getId());
				}
			}
			markNodes(keys, expandAction.getLeft(), expandAction.getRight());
		} else if (action instanceof RemoveNodeAction) {
			for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
				Node3 node = (Node3) iterator.next();
				layoutNodes(node);
			}
		} else if (action instanceof RemoveUnconnectedAction) {
			hideNodesOutside(nodes);
		} else if (action instanceof RemoveAllButSelectedAction) {
			hideNodes(nodes);
		}
		refreshView();
	}

	@Override
	protected void layoutNodes(Node3 node) {
		// Removing the statistics first makes a second call for the same node do nothing.
		CallGraphNode stats = (CallGraphNode) nodeData.remove(node);
		if (stats != null) {
			Graph graph = canvas.getGraph();
			for (EdgeCursor c = node.edges(); c.hasCurrent(); c.advance()) {
				Edge edge = c.edge();
				// The neighbor loses its expanded flag for the side that pointed at the removed
				// node, so it can be expanded again later.
				if (edge.source() == node) {
					getNodeView(graph, edge.target()).setCallersExpanded(false);
				} else {
					getNodeView(graph, edge.source()).setCalleesExpanded(false);
				}
				graph.removeEdge(edge);
				ReferenceEdge ref = (ReferenceEdge) edgeData.remove(edge);
				// Resetting the flag lets connectPending draw this edge again if either end is
				// expanded later.
				ref.setUserData(Boolean.FALSE);
			}
			graph.removeNode(node);
			nodesByKey.remove(stats.getId());
		}
	}

	@Override
	protected void onSelectionStateChanged(boolean selected) {
		callersAction.setEnabled(selected);
		calleesAction.setEnabled(selected);
		expandAllAction.setEnabled(selected);
		collapseAllAction.setEnabled(selected);
		refreshAction.setEnabled(selected);
		removeAction.setEnabled(selected);
		pruneAction.setEnabled(selected);
		filterAction.setEnabled(selected);
	}

	public RemoveUnconnectedAction getPruneAction() {
		return pruneAction;
	}

	public RemoveAllButSelectedAction getFilterAction() {
		return filterAction;
	}

	public ZoomAction getZoomInAction() {
		return zoomInAction;
	}

	public ZoomAction getZoomOutAction() {
		return zoomOutAction;
	}

	public FitContentAction getZoomFitAction() {
		return zoomFitAction;
	}

	public ZoomFitAction getZoomSelectionAction() {
		return zoomSelectionAction;
	}

	public ShowCallingNodesAction getCallersAction() {
		return callersAction;
	}

	public ShowCalledNodesAction getCalleesAction() {
		return calleesAction;
	}

	public RemoveNodeAction getRemoveAction() {
		return removeAction;
	}

	private static String formatTime(long value) {
		StringBuilder buffer = new StringBuilder();
		ValueFormatter.appendValue(buffer, value, CallTree.TIME, TimeUnit2.AUTOMATIC);
		return buffer.toString();
	}

	@Override
	protected void onLayoutChanged() {
		// A layout change triggers refreshAction with a synthetic event whose command is null.
		refreshAction.actionPerformed(new ActionEvent(this, 0, null));
	}

	@Override
	protected String getTitle() {
		return "Call graph";
	}

	@Override
	protected String getNodeTooltip(Hit hit) {
		String tip = null;
		Edge edge = hit.getEdge();
		ReferenceEdge ref = (ReferenceEdge) edgeData.get(edge);
		if (ref != null) {
			tip = "Time: " + formatTime(ref.getBytes()) + ", " + getCountUnit() + ": " + ref.getCount();
		}

		if (owner.isRecordingEnabled() && getGroupingType() == GroupingType.METHOD) {
			Node3 node = hit.getNode();
			CallGraphNode stats = (CallGraphNode) nodeData.get(node);
			if (stats != null) {
				MethodInfo2 m = getCallDataModel().findMethod(stats.getId());
				if (m != null) {
					tip = buildMethodTooltip(m);
				}
			}
		}
		return tip;
	}

	public GroupingType getGroupingType() {
		return selectionPanel.getAggregationLevel();
	}

	/**
	 * When the verbose signature text contains commas, each argument goes on its own indented HTML
	 * line, so "int, String" becomes "(", "int,", "String" and ")" on successive lines; otherwise
	 * it is inlined as is.
	 */
	private String buildMethodTooltip(MethodInfo2 m) {
		StringBuffer b = new StringBuffer();
		b.append("<html>").append(setTooltip(m.getMethodName())).append("(");

		String method = SignatureParser.getVerbose(m.getMethodSignature());
		if (method.indexOf(',') > -1) {
			StringTokenizer tokens = new StringTokenizer(method, ",");
			while (tokens.hasMoreTokens()) {
				String arg = tokens.nextToken();
				b.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append(arg.trim());
				if (tokens.hasMoreTokens()) {
					b.append(",");
				}
			}
		} else {
			b.append(method);
		}

		b.append(")</html>");
		return b.toString();
	}

	/**
	 * Escapes angle brackets so generic or special method names are not parsed as HTML tags.
	 */
	private static String setTooltip(String name) {
		return name.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public Action getExpandAllAction() {
		return expandAllAction;
	}

	public Action getCollapseAllAction() {
		return collapseAllAction;
	}

	public LayoutAction getTreeLayoutAction() {
		return treeLayoutAction;
	}

	public LayoutAction getFlowLayoutAction() {
		return flowLayoutAction;
	}

	public LayoutAction getSpiralLayoutAction() {
		return spiralLayoutAction;
	}

	public LayoutAction getGridLayoutAction() {
		return gridLayoutAction;
	}

	/**
	 * Returns null when no selected node has statistics, otherwise the method the model finds for
	 * its id, which may itself be null.
	 */
	final MethodInfo2 getSelectedCall() {
		CallGraphNode node = (CallGraphNode) nodeData.get(getSelectedNode());
		if (node == null) {
			return null;
		}
		return getCallDataModel().findMethod(node.getId());
	}

	private SnapshotView getCallDataModel() {
		return ((FrontendFrame) getController().getSession()).getSessionView();
	}

	@Override
	protected boolean usesWhiteBackground() {
		return false;
	}

	public float getMinPercent() {
		return minPercent;
	}

	/**
	 * Stores the new threshold, then drops pending edges that are already drawn or whose node left
	 * the canvas.
	 */
	public void setMinPercent(float minPercent) {
		this.minPercent = minPercent;
		for (Iterator iter = pendingEdges.iterator(); iter.hasNext();) {
			PendingEdge pending = (PendingEdge) iter.next();
			Graph graph = canvas.getGraph();
			if (pending.edge.getUserData().equals(Boolean.TRUE) || !graph.contains(pending.node)) {
				iter.remove();
				continue;
			}
			// A pending edge whose far node now meets the threshold is dropped and its node's
			// expanded flag is cleared, callees for incoming entries and callers otherwise, so
			// expanding again draws it.
			if (pending.target.getTotal() * 100 >= minPercent * totalWeight) {
				iter.remove();
				NodeView nv = getNodeView(graph, pending.node);
				if (pending.incoming) {
					nv.setCalleesExpanded(false);
				} else {
					nv.setCallersExpanded(false);
				}
			}
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		owner.refresh();
	}

	public boolean getShowAverage() {
		return showAverage;
	}

	public void setShowAverage(boolean showAverage) {
		// Labels are only rebuilt when the value really changes.
		if (this.showAverage != showAverage) {
			this.showAverage = showAverage;
			refreshLabels();
		}
	}

	private String getCountUnit() {
		// Sampled thread status labels counts as "Calls", any other status as "Events".
		if (selectionPanel.getStatus().isSampled())
			return "Calls";
		else
			return "Events";
	}
}
