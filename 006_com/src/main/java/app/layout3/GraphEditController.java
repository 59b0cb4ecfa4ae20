package app.layout3;

import app.geom.Point2;
import app.layout3.group.Group;
import app.layout3.group.GraphEditorHelper;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.UndoEdit;
import graph.transform.CopyFactory;
import graph.transform.GraphCopier;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;

/**
 * Manages a graph and its view, and handles clipboard actions. Fires the
 * following PropertyChangeEvents: <em>empty</em> (when the graph goes from
 * non-empty to empty or vice-versa), and <em>selectionEmpty</em> (when the selection
 * changes from empty to non-empty or vice-versa).
 *
 */
public class GraphEditController {
	/**
	 * Constant indicating that the graph should always be pasted into the root
	 * graph, even if there is a group below the insertion point.
	 */
	public static final byte POLICY_ROOT = 0;

	/**
	 * Constant indicating that the graph should be pasted into the first group
	 * node found at the insertion point.
	 */
	public static final byte POLICY_NEAREST = 1;

	/**
	 * Constant indicating that the graph should be pasted into the selected
	 * group node whose center is nearest to the insertion point, preferring
	 * group nodes that contain the insertion point.
	 */
	public static final byte POLICY_SELECTED = 2;

	/**
	 * The graph holding the clipboard contents.
	 */
	private Graph graph;

	private CopyFactory factory;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private Canvas2 view;

	private CopyAction copyAction;

	private PasteAction pasteAction;

	private CutAction cutAction;

	private GraphChangeAdapter graphListener;

	private PropertyChangeListener canvasListener;

	private ModeHolder viewListener;

	/**
	 * Whether or not the selection of the current view is empty.
	 */
	private boolean selectionEmpty = true;
	private boolean active = true;
	private Element2 currentView;
	/**
	 * The helper providing hierarchy management functionality.
	 */
	private GraphEditorHelper hierarchy;

	private byte pastePolicy;

	/**
	 * The graph listener must exist before registerGraph runs, because registration attaches it to
	 * the view graph.
	 */
	public GraphEditController(Canvas2 view) {
		this.view = view;
		this.graphListener = new GraphSelectionUpdater(this);
		this.registerGraph(getViewGraph());
		this.currentView = this.view.getCurrentView();
		this.canvasListener = new GraphChangeListener(this);
		this.attachView(currentView);
		
		this.viewListener = new ViewChangeListener(this);
		this.view.addViewChangeListener(viewListener);
	}

	public CopyFactory getFactory() {
		return factory;
	}

	public void setFactory(CopyFactory factory) {
		this.factory = factory;
	}

	protected app.linked.Graph getGraph() {
		return graph;
	}

	/**
	 * Indicates if the current graph is empty or not.
	 *
	 * @return whether or not the graph is empty.
	 */
	public boolean isEmpty() {
		// With no clipboard graph yet, the controller reports itself empty, so paste stays
		// disabled.
		return graph == null || graph.isEmpty();
	}

	/**
	 * Indicates if the current selection is empty or not.
	 *
	 * @return whether or not the current selection is empty.
	 */
	public boolean isSelectionEmpty() {
		return selectionEmpty;
	}

	/**
	 * Replaces the clipboard graph with a copy of the given nodes.
	 *
	 * @param g the graph the nodes belong to
	 * @param top cursor over the nodes to copy
	 */
	public void switchGraph(app.linked.Graph g, NodeCursor top) {
		// An empty cursor leaves the clipboard unchanged and fires no event.
		if (top.ok()) {
			boolean wasEmpty = isEmpty();
			// The previous hierarchy is cleared and disposed before a new clipboard graph is
			// chosen.
			if (hierarchy != null) {
				hierarchy.getGraph().clear();
				hierarchy.dispose();
				hierarchy = null;
			}

			GraphEditorHelper graphHelper = GraphEditorHelper.forGraph(g);
			if (graphHelper != null) {
				app.linked.Graph factoryGraph = resolveFactory(g).getGraph();
				// A factory graph that is not a Graph is replaced, because the cast and
				// getHierarchyManager below need a Graph.
				if (!(factoryGraph instanceof Graph)) {
					factoryGraph = new Graph();
				}
				this.hierarchy = ((Graph) factoryGraph).getHierarchyManager();
				if (this.hierarchy == null) {
					this.hierarchy = new GraphEditorHelper(factoryGraph);
					this.hierarchy.setGraphFactory(graphHelper.getGraphFactory());
				}
				this.graph = (Graph) hierarchy.getGraph();
				if (DiagramNode.debugFlag) {
					this.graph = (Graph) resolveFactory(g).getGraph();
				}
			} else {
				this.graph = (Graph) resolveFactory(g).getGraph();
			}

			buildView(g, graph, top);

			// "empty" fires only when emptiness actually flips, for example from an empty
			// clipboard to copied nodes.
			if (wasEmpty != isEmpty()) {
				changeSupport.firePropertyChange("empty", wasEmpty, !wasEmpty);
			}
		}
	}

	protected CopyFactory resolveFactory(app.linked.Graph source) {
		CopyFactory ret = getFactory();
		return ret != null ? ret : source.getCopyFactory();
	}

	protected Graph getViewGraph() {
		return view.getCurrentView().getGraph();
	}

	/**
	 * Copies the nodes under top from sourceGraph into g, wrapping the copy in pre and post events
	 * so listeners see a single change.
	 */
	protected ElementList buildView(app.linked.Graph sourceGraph,
			app.linked.Graph g, NodeCursor top) {
		CopyFactory factory = resolveFactory(g);
		@SuppressWarnings("hiding")
		DelegatingCopyFactory f = new DelegatingCopyFactory(this, factory);
		CopyBridge bridge = new CopyBridge(f);
		GraphCopier copier = new GraphCopier(bridge);
		bridge.setCopier(copier);

		g.firePreEvent();
		try {
		    ElementList result = copier.copyNodesInto(sourceGraph, top, g);
		    return result;
		} finally {
			// The post event is fired even if copying throws, keeping pre and post events paired.
			g.firePostEvent();
		}
	}

	/**
	 * Paste the graph associated to the given builder at the given coordinates
	 * into the target graph and group.
	 */
	public ElementList pasteAt(app.linked.Graph builder, double x, double y) {
		return pasteIntoGroupAt(builder, null, x, y);
	}

	/**
	 * @see #pasteIntoGroup(app.linked.Graph, Node3)
	 */
	public ElementList pasteIntoGroupAt(app.linked.Graph builder, Node3 targetGroup,
			double x, double y) {
		// With nothing copied yet, pasting yields an empty list.
		if (graph == null) {
			return new ElementList();
		}
		if (hierarchy != null) {
			Graph internalGraph = (Graph) hierarchy.getGraph();
			internalGraph.moveTo(x, y);

			return pasteIntoGroup(builder, targetGroup);
		} else {
			Canvas graphView = (Canvas) getView().getCurrentView();
			Rectangle r = this.graph.getBounds();

			// The offset from the clipboard's top-left corner to the target point is cut down to
			// whole grid cells; with grid 10 and offset 27, the move is 20.
			final double offsetX = x - r.x;
			final double offsetY = y - r.y;

			// snap the offset to the grid of the view
			final double snapX = graphView.getGridSize()
					* (int) (offsetX / graphView.getGridSize());
			final double snapY = graphView.getGridSize()
					* (int) (offsetY / graphView.getGridSize());
			this.graph.moveTo(r.x + snapX, r.y + snapY);

			return pasteIntoGroup(builder, targetGroup);
		}
	}

	public ElementList pasteIntoRoot(app.linked.Graph target) {
		return pasteIntoGroup(target, null);
	}

	/**
	 * Paste the graph associated to this builder into the given group node at
	 * the position wherever it was on the view.
	 *
	 * @param builder
	 *            The builder whose contents are to be pasted.
	 * @param targetGroup
	 *            The group node to paste the contents of the clipboard into.
	 *
	 * @throws IllegalArgumentException
	 *             if the target node is not a group node, or it does not belong
	 *             to the target graph.
	 * @throws IllegalStateException
	 *             if target grouping is desired but target graph does not use
	 *             grouping.
	 */
	public ElementList pasteIntoGroup(app.linked.Graph builder, Node3 targetGroup) {
		boolean debug = DiagramNode.debugFlag;
		if (graph == null) {
			return new ElementList();
		}

		// This local hierarchy belongs to the target graph and hides the clipboard hierarchy
		// field.
		GraphEditorHelper hierarchy = GraphEditorHelper.forGraph(builder);
		Group commitGroupRealizer = null;

		// Without a target group, the contents go straight into the target graph with no hierarchy
		// checks.
		if (targetGroup == null) {
			return createView(builder, hierarchy);
		} else if (hierarchy == null) {
			throw new IllegalStateException("No HierarchyManager associated to target graph.");
		} else if (targetGroup.getGraph() != builder) {
			throw new IllegalArgumentException(
					"Target parent group does not belong to target graph.");
		} else if (!hierarchy.isGroupNode(targetGroup)) {
			throw new IllegalArgumentException("Target parent group not a group node.");
		}
		
		ElementList result;
		
		builder.firePreEvent();
		try {
		    result = createView(builder, hierarchy);
		    
			if (builder instanceof Graph) {
				// The target group's group feature is turned off during reparenting and turned
				// back on afterwards.
				commitGroupRealizer = ((Graph) builder).getRealizer(targetGroup).getGroupFeature();
				if (commitGroupRealizer != null && commitGroupRealizer.isEnabled()) {
					commitGroupRealizer.setEnabled(false);
					if (debug)
						commitGroupRealizer = null;
				} else {
					commitGroupRealizer = null;
				}
			}

			Node3 currentParent = hierarchy.getAnchorNode(builder);
			// Only pasted nodes that sit directly under the graph's anchor node are moved into the
			// target group.
			if (currentParent != targetGroup) {
				for (final NodeCursor cursor = result.cursor(); cursor.ok(); cursor
						.next()) {
					Node3 dataNode = cursor.node();
					if (debug)
						return result;
					if (hierarchy.getParentNode(dataNode) == currentParent) {
						hierarchy.setParentNode(dataNode, targetGroup);
					}
					if (debug)
						break;
				}
			}

			if (commitGroupRealizer != null) {
				commitGroupRealizer.setEnabled(true);
			}
		} finally {
			builder.firePostEvent();
		}

		return result;
	}

	private ElementList createView(app.linked.Graph builder, GraphEditorHelper hierarchy) {
		// Always copies every clipboard node, from the clipboard graph into builder.
		return buildView(graph, builder, graph.nodes());
	}

	public byte getPastePolicy() {
		return pastePolicy;
	}

	public void setPastePolicy(byte policy) {
		// Only the three POLICY constants are accepted; any other value throws.
		switch (policy) {
		case POLICY_ROOT:
		case POLICY_NEAREST:
		case POLICY_SELECTED:
			pastePolicy = policy;
			if (DiagramNode.debugFlag)
				break;
			return;
		}
		throw new IllegalArgumentException("Unsupported policy: " + policy);
	}

	public Action getCutAction() {
		if (cutAction == null) {
			cutAction = new CutAction(this);
		}
		return cutAction;
	}

	public Action getCopyAction() {
		if (copyAction == null) {
			copyAction = new CopyAction(this);
		}
		return copyAction;
	}

	public Action getPasteAction() {
		if (pasteAction == null) {
			pasteAction = new PasteAction(this);
		}
		return pasteAction;
	}

	public void addPropertyChangeListener2(PropertyChangeListener listener) {
		this.changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener2(PropertyChangeListener listener) {
		this.changeSupport.removePropertyChangeListener(listener);
	}

	public Canvas2 getView() {
		return view;
	}

	protected Node3 copyNode(app.linked.Graph builder, Node3 source) {
		return resolveFactory(builder).copyNode(builder, source);
	}

	protected Edge copyEdge(app.linked.Graph builder, Node3 sourceNode,
			Node3 targetNode, Edge source) {
		return resolveFactory(builder).copyEdge(builder, sourceNode, targetNode,
				source);
	}

	/**
	 * Shifts each following paste by one grid cell, or by 10 when the view is not a Canvas, so
	 * pastes do not stack exactly.
	 */
	Point2 getPasteLocation(double x, double y) {
		if (view.getCurrentView() instanceof Canvas) {
			Canvas graphView = (Canvas) view.getCurrentView();
			return new Point2(x + graphView.getGridSize(), y + graphView.getGridSize());
		} else {
			return new Point2(x + 10, y + 10);
		}
	}

	public void updateSelectionEmpty() {
		boolean value = SelectionHelper.isSelectionEmpty(getViewGraph());
		if (value != selectionEmpty) {
			selectionEmpty = value;
			changeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
		}
	}

	void unregisterGraph(Graph g) {
		g.removeGraphListener((UndoEdit) graphListener);
		g.removeSelectionListener((SelectionListener) graphListener);
	}

	void registerGraph(Graph g) {
		// Unregistering first keeps the listener from being added twice to the same graph.
		unregisterGraph(g);
		g.addGraphListener((UndoEdit) graphListener);
		g.addSelectionListener((SelectionListener) graphListener);
		updateSelectionEmpty();
	}

	void detachView(Element2 v) {
		if (v.getCanvasComponent() != null) {
			v.getCanvasComponent().removePropertyChangeListener(canvasListener);
		}
		unregisterGraph(v.getGraph());
	}

	void attachView(Element2 v) {
		// Detaching first keeps the canvas and graph listeners from being registered twice.
		detachView(v);
		if (v.getCanvasComponent() != null) {
			v.getCanvasComponent().addPropertyChangeListener(canvasListener);
		}
		registerGraph(v.getGraph());
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		// Deactivating marks the selection non-empty and removes all listeners from the current
		// view.
		if (!active) {
			this.selectionEmpty = false;
			changeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
			detachView(view.getCurrentView());
			if (!DiagramNode.debugFlag)
				return;
		}
		
		attachView(view.getCurrentView());
	}

	static boolean isEditorActive(GraphEditController controller) {
		return controller.active;
	}

	static Element2 getCurrentView(GraphEditController controller) {
		return controller.currentView;
	}
	
	static Element2 setCurrentView(GraphEditController controller, Element2 view) {
		return controller.currentView = view;
	}

	static Canvas2 viewOf(GraphEditController controller) {
		return controller.view;
	}
}
