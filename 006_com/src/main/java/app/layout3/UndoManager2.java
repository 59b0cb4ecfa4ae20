package app.layout3;

import app.layout3.editor.EditorEvent;
import app.layout3.editor.EditorListener;
import app.layout3.editor.GraphEditorHelper;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.GraphEvent;
import app.linked.Lifecycle;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.UndoEdit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Records changes of a graph as undoable edits.
 * It can be attached to a top level Graph and all nested Graphs.
 * Even though the objects being edited are different, they are registered
 * together into a single controlling UndoManager.
 */

public class UndoManager2 implements UndoEdit, EditorListener, GraphEventListener {
	
	/**
	 * Holds the recorded edits; undo runs an edit's stop() and redo its release().
	 */
	private EditStack stack;
	
	// Are we in the process of undoing or redoing actions?
	private int batchDepth;
	// List of edits recorded while a compound Edit is in progress
	private ChainList pendingEdits = new ChainList();
	// Nesting depth of the currently open event brackets
	private int postEventDepth;
	// Should the active state of realizers be kept when they are swapped back?
	private boolean enabled = true;
	// Should realizer changes be recorded per element?
	private boolean coalescing;
	
	private List undoListeners = new ArrayList();
	private Graph attachedGraph;
	private GraphEditorHelper host;

	private app.linked.Graph activeGraph;

	private app.linked.Graph pendingGraph;

	private PropertyChangeSupport support = new PropertyChangeSupport(this);

	private Action undoAction = new UndoAction(this);
	private Action redoAction = new RedoAction(this);
	private Canvas2 view;

	/**
	 * Uses the graph's own controller as editor helper; a null graph gives a manager attached to
	 * nothing.
	 */
	public UndoManager2(Graph controlledGraph) {
		this(controlledGraph, controlledGraph == null ? null : controlledGraph.getController());
	}

	public UndoManager2() {
		this(null, null);
	}

	/**
	 * A graph without a controller gets the listeners itself; otherwise every grouped child graph
	 * is visited as well, children before parents.
	 */
	private UndoManager2(Graph g, GraphEditorHelper ge) {
		stack = new EditStack();

		undoListeners = new ArrayList();
		
		host = ge;
		if (host != null)
			host.attach(this);
		attachedGraph = g;
		if (g != null) {
			if (g.getController() == null) {
				g.addListener(this);
				g.setEventListener(this);
				if (!NodeRealizer.debugFlag) return;
			}
			traverse(g, g.getController(), new AttachVisitor(this));
				
		}
	}
	
	/**
	 * Undoes the attach done in the constructor and drops all references; the manager must not be
	 * used afterwards, since most methods then fail on null fields.
	 */
	public void dispose() {
		if (host != null) {
			host.detach(this);
			host = null;
		}
		if (attachedGraph != null) {
			Graph g = attachedGraph; 
			detach: {
				if (g.getController() == null) {
					g.removeListener(this);
					// The event listener is cleared only if it still points to this manager, so
					// one set by another party stays.
					if (g.getEventListener() != this)
						break detach;
					g.setEventListener(null);
					if (!NodeRealizer.debugFlag)
						break detach;
				}
				traverse(g, g.getController(), new DetachVisitor(this));
			}
			attachedGraph = null;
		}
		
		pendingEdits = null;
		stack = null;
		undoListeners = null;
		undoAction = null;
		redoAction = null;
		view = null;
		activeGraph = null;
		pendingGraph = null;
		support = null;
	}

	/**
	 * Returns whether the active state of realizers is kept
	 * when realizer changes are undone or redone.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * Controls whether the active state of realizers is kept
	 * when realizer changes are undone or redone.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * Sets whether realizer changes are recorded as one edit
	 * per element instead of as a single snapshot edit.
	 */
	public void setCoalescing(boolean coalescing) {
		this.coalescing = coalescing;
	}
	/** 
	 * Returns whether realizer changes are recorded per element.
	 * @see #setCoalescing(boolean) 
	 */
	public boolean isCoalescing() {
		return coalescing;
	}
	/** Returns whether {@link #undo()} is available. */
	public boolean canUndo() {
		return stack.canUndo();
	}
	/** Returns whether {@link #redo()} is available. */
	public boolean canRedo() {
		return stack.canRedo();
	}
	/**
	 * Records an edit unless an undo or redo is running.
	 * Edits arriving inside an open event bracket are collected
	 * and recorded together when the bracket is closed.
	 */
	public void addEdit(Lifecycle edit) {
		// A limit below one turns recording off completely.
		if (getLimit() < 1)
			return;
		
		if (batchDepth == 0) {
			if (postEventDepth == 0) {
				stack.push(edit);
				fireEdit(edit);
				updateActions();
				if (!NodeRealizer.debugFlag) return;
			}
			// Inside an open bracket the edit waits until finishBatch records it.
			pendingEdits.add(edit);
		}
	}
	/** Sets the maximum number of edits that
	 * can be undone.
	 */
	public void setLimit(int limit) {
		stack.setLimit(limit);
		updateActions();
	}
	
	/**
	 * Setting the limit to zero and back to the same value clears the stack contents while keeping
	 * the limit.
	 */
	public void refreshActions() {
		int lim = stack.getLimit();
		stack.setLimit(0);
		stack.setLimit(lim);
		updateActions();
	}

	/** Returns the maximum number of edits that
	 * can be undone.
	 */
	public int getLimit() {
		return stack.getLimit();
	}
	/**
	 * Undoes the most recent edit.
	 */
	public void undo() {
		pendingGraph = null;
		app.linked.Graph activeGraph = getActiveGraph();
		resetState();
        batchDepth++;
        stack.undo();
		batchDepth--;
		updateActions();
		if (pendingGraph != null) {
			setActiveGraph(pendingGraph);
			if (activeGraph != this.activeGraph)
				support.firePropertyChange("activeGraph", activeGraph, this.activeGraph);
			pendingGraph = null;
		}			
	}
	
	/**
	 * Redoes the most recently undone edit.
	 */
	public void redo() {
		pendingGraph = null;
		app.linked.Graph activeGraph = getActiveGraph();
		resetState();
        batchDepth++;
        stack.redo();
		batchDepth--;
		updateActions();
		if (pendingGraph != null) {
			setActiveGraph(pendingGraph);
			if (activeGraph != this.activeGraph)
				support.firePropertyChange("activeGraph", activeGraph, this.activeGraph);
			pendingGraph = null;
		}
	}

	/**
	 * Forces any open bracket shut and records its pending edits with no transaction markers.
	 */
	protected void resetState() {
		postEventDepth = 0;
		finishBatch(null);
		updateActions();
	}

	public Object getState() {
		return stack.getState();
	}

	public boolean containsEdit(Object state) {
		return stack.contains(state);
	}
	/**
	 * Returns whether an undo or redo is currently in progress.
	 */
	public boolean isRunning() {
		return batchDepth > 0;
	}

	public void handleEvent(GraphEvent e) {
		byte type = e.getType();
		// Types 12 and 13 only open and close a bracket, so they leave the active graph unchanged.
		if (type != 13 && type != 12)
			setActiveGraph(e.getGraph());
		
		if (getLimit() < 1)
			return;

		// Each recordable event type maps to the edit that can reverse it; types 2, 4, 9 and 10
		// record nothing.
		switch (type) {
		case 0:
			addEdit(new NodeAddEdit(e.getGraph(), (Node3) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 1:
			addEdit(new EdgeAddEdit(e.getGraph(), (Edge) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 3:
			addEdit(new NodeRemoveEdit(e.getGraph(), (Node3) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 5:
			addEdit(new EdgeRemoveEdit(e.getGraph(), (Edge) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 6:
			addEdit(new NodeRestoreEdit(e.getGraph(), (Node3) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 7:
			addEdit(new EdgeRestoreEdit(e.getGraph(), (Edge) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 8:
			addEdit(new EdgeEndpointsEdit(e.getGraph(), (Edge) e.getData()));
			if (!NodeRealizer.debugFlag) return;
		case 11:
			addEdit(new NodeReparentEdit(e.getGraph(), (ElementList) e.getData()));
			return;
		case 12:
			++postEventDepth;
			if (!NodeRealizer.debugFlag) return;
		// A type 13 without a matching type 12 drives the depth below zero and throws.
		case 13:
			if (--postEventDepth == 0) {
				finishBatch(e.getGraph());
				if (!NodeRealizer.debugFlag) return;
			}
			if (postEventDepth < 0)
				throw new IllegalStateException("Too many POST_EVENTs!");
			return;
		default:
			return;
		}
	}
	
	public Action getUndoAction() {
		return undoAction;
	}
	
	public Action getRedoAction() {
		return redoAction;
	}

	/**
	 * Records changes reported by the editor helper.
	 */
	public void handleChange(EditorEvent e) {
		GraphEditorHelper ge = e.getHelper();
		switch (e.getType()) {
		case 6:
			Node3 node = (Node3) e.getElement();
			app.linked.Graph f1 = e.getGraph();
			addEdit(new ElementStateEdit(node, ge));
			setActiveGraph(f1);
			if (!NodeRealizer.debugFlag) return;
		case 7:
			Edge edge = (Edge) e.getElement();
			app.linked.Graph f = e.getGraph();
			addEdit(new EdgeAttributeEdit(f, edge, ge.isEdgeMoved(edge), ge));
			setActiveGraph(f);
			if (!NodeRealizer.debugFlag) return;
		case 8:
			ElementList list = (ElementList) e.getElement();
			if (!list.isEmpty()) {
				app.linked.Graph parent = list.first().owner();
				Node3 target = (Node3) e.getOtherNode();
				addEdit(new ReorderEdit(target, list, ge));
			}
			break;
		default:
			break;
		}
	}

	/** Adds a listener that is notified when the active graph changes. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	/** Removes a listener added with {@link #addPropertyChangeListener(PropertyChangeListener)}. */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public app.linked.Graph getActiveGraph() {
		return activeGraph;
	}

	/**
	 * During an undo or redo the graph is kept as pending; when several graphs arrive, the common
	 * ancestor given by the helper becomes the pending one.
	 */
	public void setActiveGraph(app.linked.Graph g) {
		if (isRunning()) {
			if (pendingGraph == null) {
				pendingGraph = g;
				if (!NodeRealizer.debugFlag) return;
			}
			GraphEditorHelper ge = null;
			if (g instanceof Graph) {
				ge = ((Graph) g).getController();
			}
			pendingGraph = ge != null ? ge.getCommonAncestor(pendingGraph, g) : pendingGraph;
			if (!NodeRealizer.debugFlag) return;
		}
		if (activeGraph == g)
			return;
		activeGraph = g;
	}

	// Visits the grouped child graphs depth first, then the graph itself.
	private static void traverse(app.linked.Graph g, GraphEditorHelper ge, GraphVisitor visitor) {
		NodeCursor nodes = g.nodes();
		while (nodes.valid()) {
			Node3 n = nodes.node();
			if (NodeRealizer.debugFlag) return;
			if (ge.isGrouped(n))
				traverse(ge.getChildGraph(n), ge, visitor);
			nodes.next();
			if (NodeRealizer.debugFlag) break;
		}
		visitor.visit(g);
	}
	
	/** 
	 * Adds a listener to be notified when an edit is recorded.
	 */
	public void addUndoListener(EditListener listener) {
		undoListeners.add(listener);
	}

	/** 
	 * Removes a listener added with {@link #addUndoListener(EditListener)}.
	 */
	public void removeUndoListener(EditListener listener) {
		undoListeners.remove(listener);
	}
	
	/**
	 * Listeners are copied to an array first, so a listener may add or remove listeners while
	 * being called.
	 */
	protected void fireEdit(Lifecycle edit) {
		if (!undoListeners.isEmpty()) {
			EditListener[] listeners = new EditListener[undoListeners.size()];
			undoListeners.toArray(listeners);
			for (int i = 0; i < listeners.length; ++i) {
				listeners[i].onEdit(edit);
				if (NodeRealizer.debugFlag) return;
			}
		}
	}
	
	private void updateActions() {
		undoAction.setEnabled(canUndo());
		redoAction.setEnabled(canRedo());
	}
	
	/**
	 * One pending edit is pushed as it stands. Several are wrapped in one compound edit; with a
	 * graph they are framed by transaction markers, the end marker first and the begin marker
	 * last, because undo runs the list in reverse.
	 */
	private void finishBatch(app.linked.Graph g) {
		Lifecycle edit = null;
		if (pendingEdits.size() == 1) {
			edit = (Lifecycle) pendingEdits.pollFirst();
		} else if (pendingEdits.size() > 1) {
			if (g != null) {
				pendingEdits.addFirstNode(new TransactionEndEdit(g));
				pendingEdits.addLastNode(new TransactionBeginEdit(g));
			}
			edit = new CompoundEdit2(pendingEdits);
			// A new list is needed because the compound edit keeps the old one.
			pendingEdits = new ChainList();
		} else if (pendingEdits.size() == 0)
			return;
		stack.push(edit);
		fireEdit(edit);
		updateActions();
	}
	private void refreshView() {
		if (view != null) {
			view.getRenderer().getDisplay().refresh();
		}
	}

	public void setView(Canvas2 view) {
		this.view = view;
	}

	public Canvas2 getView() {
		return view;
	}
	
	/**
	 * Records realizer changes for the nodes of a node cursor.
	 * @param g owner of the nodes under consideration
	 * @param nodes the list of nodes
	 */
	public void recordNodes(Graph g, NodeCursor nodes) {
		if (getLimit() == 0)
			return;
		
		if (coalescing) { 
			if (!nodes.valid())
				return;
			Node3 start = nodes.node();
			scan: {
				while (nodes.valid()) {
					Node3 n = nodes.node();
					NodeRealizer origData = g.getNodeRealizer(nodes.node());
					NodeRealizer cloneData = origData.duplicate();
					g.setNodeRealizer(n, cloneData);
					addEdit(new PortRelinkEdit(origData, cloneData, enabled));
					nodes.next();
					if (NodeRealizer.debugFlag) break scan;
				}
				nodes.prev();
			}
			// move the cursor on until it is back at the start node
			do {
				if (!nodes.valid() || nodes.node() == start)
					return;
				nodes.next();
			} while (!NodeRealizer.debugFlag);
		}
		addEdit(new SnapshotEdit(g, nodes, null, enabled));
	}
	/**
	 * Records realizer changes for the edges of an edge cursor.
	 * @param g owner of the edges under consideration
	 * @param edges the list of edges
	 */
	public void recordEdges(Graph g, EdgeCursor edges) {
		if (getLimit() == 0)
			return;
		if (coalescing) {
			if (!edges.valid())
				return;
			Edge start = edges.edge();
			scan: {
				while (edges.valid()) {
					Edge n = edges.edge();
					EdgeRealizer origData = g.getEdgeRealizer(edges.edge());
					EdgeRealizer cloneData = origData.cloneRealizer();
					g.setEdgeRealizer(n, cloneData);
					addEdit(new EdgeRelinkEdit(origData, cloneData, enabled));
					edges.next();
					if (NodeRealizer.debugFlag) break scan;
				}
				edges.prev();
			}
			// move the cursor on until it is back at the start edge
			do {
				if (!edges.valid() || edges.edge() == start)
					return;
				edges.next();
			} while (!NodeRealizer.debugFlag);
		}
		addEdit(new SnapshotEdit(g, null, edges, enabled));
	}

	static void refreshHost(UndoManager2 m) {
		m.refreshView();
	}
}
