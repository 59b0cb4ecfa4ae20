/*
 * Keeps a graph of heap objects and the references between them, creating nodes on demand and
 * linking them by labeled edges, and records changes as undoable edits. Callers add references or
 * select objects; nodeForObject and nodeForReference fill the shared maps nodeRecords,
 * heapObjectsByNode, nodesByObject and edgeLabels, and rebuildGraph then rewrites labels and lays
 * the graph out. Menu actions arrive through handleAction. Highlighting two nodes either paints a
 * path already in the graph red or sends a path search whose answer comes back through
 * showPathResults. GraphUndoableEdit replays additions and removals in computeStates through the
 * same maps, so they must stay in step with the graph.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.ColorFormat;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.calltree.TaggedReference;
import com.zendeno.core.protocol.AgentType;
import com.zendeno.core.protocol.requests.heap.PathSearchMessage;
import com.zendeno.core.protocol.responses.PathSearchResponse;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.frontend.graph.actions.ExpandableNodeAction;
import com.zendeno.frontend.graph.actions.ExpansionState;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.frontend.graph.actions.GraphEdit;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.pathtogc.PathSearchRequest;
import com.zendeno.frontend.views.heap.walker.graph.reference.actions.HighlightAction;
import com.zendeno.frontend.views.heap.walker.graph.reference.actions.NavigateAction;
import com.zendeno.frontend.views.heap.walker.graph.reference.actions.RemoveAction;
import com.zendeno.frontend.views.heap.walker.graph.reference.actions.SelectAction;
import com.zendeno.frontend.views.heap.walker.graph.reference.actions.SelectObjectsAction;

import d.a.w;
import d.c.r;
import d.i.m;
import d.j.bf;
import d.j.bo;
import d.j.dr;
import d.j.gt;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ReferenceGraphView extends GraphComponent {
	
	/**
	 * Upper length passed to StringUtils.truncate for the full value text kept in
	 * NodeRecord.label, which the node tooltip shows when the node text itself had to be
	 * shortened.
	 */
	private static final int MAX_LABEL_LENGTH = 150;
	
	/**
	 * Cells made by nodeForObject, mapped to their model item. It is a synchronized map because
	 * updateNodeLabels copies its entries while holding the map's lock before iterating.
	 */
	private final Map<r, NodeRecord> nodeRecords = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Cells made by nodeForReference for references that stand as their own node. A cell lands in
	 * this map or in nodeRecords, never both, and removeNode and getSelectedClassData rely on that
	 * split.
	 */
	private final Map<r, ObjectReference> heapObjectsByNode = new HashMap<>();
	/**
	 * Reverse lookup from a BaseTreeModel item or an ObjectReference to its cell. Edit records use
	 * the same keys, so undo and redo can find nodes again.
	 */
	private Map<Object, r> nodesByObject = new HashMap<>();
	/**
	 * Label text and source reference for each edge added by addReferenceEdge. Two edges between
	 * the same pair of nodes count as the same edge only when these labels match.
	 */
	private Map<d.c.f, EdgeLabelRecord> edgeLabels = new HashMap<>();
	private static final Color BLUE_SELECTED = new Color(0x72a1f0);
	private static final Color BLUE_PATH = new Color(0xc3d4f0);
	private static final Color GRAY = new Color(0xd2d2d2);
	private static final Color SALMON = new Color(0xdfa694);
	private static final Color YELLOW = new Color(255, 228, 25);
	private static final char ARROW_CHAR = '\u2192';
	/**
	 * Falls back to "->" when the default label font cannot draw the arrow character; stripArrows
	 * performs the same replacement for exported text.
	 */
	private static final String ARROW_TEXT = UIManager.getFont("Label.font").canDisplay(ARROW_CHAR) ? "\u2192" : "->";
	
	private ReferenceGraphTab parentFrame;
	private PathSearchOptionsPanel pathFinder;
	private GraphMenu graphComponent;
	/**
	 * Second of two highlighted cells, held while a path search request is outstanding;
	 * showPathResults uses it as the edit root and the selection, then clears it.
	 */
	private r pendingTarget;
	/**
	 * One PathSearchRequest per selected cell, rebuilt on every updateGraph call and handed to the
	 * graph panel.
	 */
	private List<PathSearchRequest> rows;
	/**
	 * Returns 1 for every argument; it is the weight passed to each w.a call in highlightPath.
	 */
	private static final d.c.e_2 UNIT_WEIGHT = new m() {
		@Override
		public double b(Object node) {
			return 1;
		}
	};

	/**
	 * Creates a GraphMenu bound to this view and turns layout on before any node exists. It then
	 * adjusts the shared style, scaling one of its values by 1.5 and setting GRAY, and sets the
	 * layout direction.
	 */
	public ReferenceGraphView(ReferenceGraphTab parentFrame) {
		super(parentFrame.getDataSource(), 1);
		this.parentFrame = parentFrame;
		graphComponent = new GraphMenu(this);
		setMenu(graphComponent);
		setLayoutEnabled(true);
		bo model = view.J();
		gt globalStyle = model.J();
		globalStyle.g(globalStyle.a() * 1.5);
		globalStyle.a(GRAY);
		final int layoutDirection = d.j.k.b;
		model.K().b(layoutDirection);
	}

	/**
	 * Clears the selection and the drawn graph first, then empties all four maps and drops rows
	 * and lastSelection, so no cell key from the old graph survives into the next one.
	 */
	public void clearGraph() {
		getSelectionModel().clear();
		reset();
		fitGraphToView();
		view.F();
		nodeRecords.clear();
		heapObjectsByNode.clear();
		nodesByObject.clear();
		edgeLabels.clear();
		rows = null;
		lastSelection = null;
	}
	
	public void refreshLayout(boolean newLayout) {
		applyLayout(newLayout);
	}
	
	public void addReference(ObjectReference ref, BaseTreeModel item, GraphUndoableEdit edit) {
		addReferenceEdge(ref, item, edit, false);
	}

	/**
	 * Finds or creates the node for the item (from) and the node for the reference or its owner
	 * (to). It then scans to.l() for an edge whose d() is from and whose stored label equals the
	 * new one, where two null labels also match. For example, labels null and null match, but
	 * "next" and null do not. A null edit means the call is a replay from computeStates, so
	 * nothing is recorded.
	 */
	private void addReferenceEdge(ObjectReference ref, BaseTreeModel item, GraphUndoableEdit edit, boolean highlight) {
		if (ref == null) {
			throw new IllegalArgumentException("reference must not be null");
		}
		bo model = view.J();
		r from = nodeForObject(item, edit);
		r to = nodeForReference(ref, edit);
		String label = describeEdge(ref, true);
		boolean edgeExists = false;
		d.c.g edges = to.l();
		while (edges.d() && !edgeExists) {
			d.c.f edge = edges.h();
			EdgeLabelRecord existingLabel = edgeLabels.get(edge);
			String existingText = existingLabel != null ? existingLabel.label : null;
			// The loop condition stops after the first match, but edges.b() still runs once for
			// that matching edge.
			edgeExists = edge.d().equals(from) && (label == null && existingText == null || (label != null && label.equals(existingText)));
			// An existing black edge asked to be highlighted is turned red and stored through
			// edit.addEdge as not highlighted. Undo then paints it black again and redo paints it
			// red, without removing the edge.
			if (edgeExists && highlight) {
				bf edgeStyle = model.k(edge);
				if (edit != null) {
					if (Color.BLACK.equals(edgeStyle.D())) {
						edit.addEdge(new EdgeRecord(ref, item, false));
						edgeStyle.a(Color.RED);
					}
				}
			}
			edges.b();
		}
		// A new edge gets its label record before it is colored or recorded, so findEdge can match
		// it later by that same label.
		if (!edgeExists) {
			d.c.f edge = model.a(to, from);
			edgeLabels.put(edge, new EdgeLabelRecord(label, ref));
			if (highlight) {
				model.k(edge).a(Color.RED);
			}
			if (edit != null) {
				edit.recordEdgeAddition(new EdgeRecord(ref, item, highlight));
			}
		}
	}
	
	/**
	 * Makes the given items the selected nodes in one edit. A single item becomes the edit root,
	 * so undo and redo reselect it.
	 */
	public void selectObjects(final List<BaseTreeModel> items) {
		bo model = view.J();
		final GraphUndoableEdit edit = createHistoryEdit();
		if (items.size() == 1) {
			edit.setRoot(items.get(0));
		}
		// Initialize the edit with the previously blue nodes.
		for (r node : nodeRecords.keySet()) {
			gt style = model.l(node);
			if (style.s().equals(BLUE_SELECTED)) {
				if (style instanceof NodeCell) {
					edit.putNodeStateFor(node, (NodeCell) style);
				}
				style.a(BLUE_PATH);
			}
		}
		
		ObjectGraphPanel graphPanel = parentFrame.getGraphPanel();
		// The panel holds this edit as pending only while the loop below changes expansion, and is
		// reset to null before the edit is added.
		graphPanel.setPendingLayout(edit);
		for (BaseTreeModel item : items) {
			r cell = nodesByObject.get(item);
			NodeCell nodeStyle;
			// Items without a node are created here and listed in changedItems; existing nodes are
			// snapshotted before their color changes.
			if (cell == null) {
				cell = nodeForObject(item, edit);
				nodeStyle = (NodeCell) model.l(cell);
				edit.changedItems.add(item);
			}
			else {
				nodeStyle = (NodeCell) model.l(cell);
				edit.putNodeStateFor(cell, nodeStyle);
			}
			
			nodeStyle.a(BLUE_SELECTED);
			edit.putNodeStateFor(cell, nodeStyle);

			// If the panel has a collapsed or full index for the item, the node is marked expanded
			// or fully expanded and the panel entry at that index is set to 0.
			int collapsedIndex = graphPanel.findCollapsedIndex(item);
			if (collapsedIndex >= 0) {
				nodeStyle.setExpanded(true);
				graphPanel.setCollapsedAt(item, collapsedIndex, 0);
			}
			int fullIndex = graphPanel.findFullIndex(item);
			if (fullIndex >= 0) {
				nodeStyle.setExpansionState(ExpansionState.FULL);
				graphPanel.setFullAt(item, fullIndex, 0);
			}
		}
		graphPanel.setPendingLayout(null);
		
		addEdit(edit);

		rebuildGraph(true);
		
		// The first item is selected on a later event cycle, after rebuildGraph has placed it.
		// With no items, the view is instead centered on model.a() and padded by 50 on each side:
		// bounds at x=10 with width 200 give a range starting at -40 with width 300.
		if (items.size() > 0) {
			EventQueue.invokeLater(() -> selectCell(nodeForObject(items.get(0), edit)));
		}
		else {
			Rectangle bounds = model.a();
			view.a(bounds.getCenterX(), bounds.getCenterY());
			view.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
		}

		view.F();
	}

	public void addReferences(Collection<ObjectReference> refs, BaseTreeModel item, GraphUndoableEdit edit) {
		for (ObjectReference ref : refs) {
			addReference(ref, item, edit);
		}
	}

	/**
	 * Adds every child's reference against item. Children that are not object nodes are recursed
	 * into with the child's owner as the new item, so a chain of field references hangs off the
	 * objects that own each step.
	 */
	public void addReferencesRecursive(ReferenceTreeNode node, BaseTreeModel item, GraphUndoableEdit edit) {
		for (Iterator iterator = node.childIterator(); iterator.hasNext();) {
			ReferenceTreeNode child = (ReferenceTreeNode) iterator.next();
			ObjectReference childRef = (ObjectReference) child.getValue();
			addReference(childRef, item, edit);
			if (!childRef.isObjectNode()) {
				addReferencesRecursive(child, childRef.getOwner(), edit);
			}
		}
	}

	public void refreshGraph() {
		rebuildGraph(true);
		repaint();
	}

	public ReferenceGraphTab getParentFrame() {
		return parentFrame;
	}

	public GraphMenu getGraphComponent() {
		return graphComponent;
	}

	@Override
	public void onSelectionChanged(List selection) {
		super.onSelectionChanged(selection);
		parentFrame.getContext().onSelectionChanged(selection);
	}

	@Override
	public void writeBody(PrintWriter pw, File targetFile) {
		super.writeBody(pw, targetFile);
		parentFrame.getContext().writeBody(pw, targetFile);
	}

	/**
	 * A selected cell with no NodeRecord is a reference node, so item is null for it and
	 * hasTypeRecord becomes true.
	 */
	@Override
	protected void updateGraph(boolean force) {
		r cell = getSelectedCell();
		boolean hasTypeRecord = false;
		Collection cells = getSelectedCells();
		rows = new ArrayList<>(cells.size());
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			r otherCell = (r) iterator.next();
			BaseTreeModel item = getObjectOf(otherCell);
			rows.add(new PathSearchRequest(item, heapObjectsByNode.get(otherCell)));
			if (item == null) {
				hasTypeRecord = true;
			}
		}
		parentFrame.getGraphPanel().setRows(rows);
		BaseTreeModel item = getObjectOf(cell);
		// When enabled is false, the expand-all check short-circuits, so getKind is only called on
		// a non-null item.
		boolean enabled = item != null && !isUpdating();
		parentFrame.getExpandAction().setEnabled(enabled);
		parentFrame.getCollapseAction().setEnabled(enabled);
		parentFrame.getExpandAllAction().setEnabled(enabled && (item.getKind() == HeapObjectType.INSTANCE || item.getKind() == HeapObjectType.OBJECT_ARRAY || item.getKind() == HeapObjectType.CLASS));
		parentFrame.getHighlightAction().setEnabled(cell != null && !isUpdating());
		parentFrame.getRemoveAction().setEnabled(cell != null && !isUpdating());
		parentFrame.getAddAction().setEnabled(enabled);
		// Enabled only for exactly two selected cells that are both object nodes. One object plus
		// one thread node, for example, leaves it disabled.
		parentFrame.getScrollPane().setEnabled(enabled && !hasTypeRecord && cells.size() == 2);
	}

	@Override
	protected String getTitle() {
		return "Heap walker - Reference Graph";
	}

	@Override
	protected void appendNodeText(StringBuilder b, r cell) {
		NodeRecord nodeRecord = nodeRecords.get(cell);
		if (nodeRecord != null) {
			appendObjectText(b, nodeRecord.item);
		}
		else {
			super.appendNodeText(b, cell);
		}
	}

	/**
	 * Class records are written as "class " plus the type name; other items resolve their class
	 * name through the session's class table.
	 */
	private void appendObjectText(StringBuilder b, BaseTreeModel item) {
		if (item instanceof ClassRecord) {
			ClassRecord classRecord = (ClassRecord) item;
			b.append("class ");
			ColorFormat.appendFormatted(b, classRecord.getClassData().getTypeName(), false, false);
		}
		else {
			ColorFormat.appendFormatted(b, item.getClassName(((SessionFrame) getOwnerView().getFrame()).getMainPanel().getClasses()), false, false);
		}
	}

	@Override
	protected String edgeTooltip(d.c.f edge) {
		EdgeLabelRecord edgeLabel = edgeLabels.get(edge);
		if (edgeLabel != null && edgeLabel.ref != null) {
			return describeEdge(edgeLabel.ref, false);
		}
		return null;
	}
	
	@Override
	protected String nodeTooltip(dr hit) {
		d.c.f incoming = hit.o();
		if (incoming != null) {
			EdgeLabelRecord edgeLabel = edgeLabels.get(incoming);
			if (edgeLabel != null && edgeLabel.label != null) {
				StringBuilder sb = new StringBuilder();
				
				if (!edgeLabel.label.startsWith("<html>")) {
					sb.append("<html>");
				}
				sb.append(edgeLabel.label);
				// Only references that are not object nodes get the extra "of" line from
				// appendEdgeInfo; every labeled edge gets the arrow line.
				if (!edgeLabel.ref.isObjectNode()) {
					appendEdgeInfo(sb, incoming, true, "<br>of ");
				}
				appendEdgeInfo(sb, incoming, false, "<br>" + ARROW_TEXT + " ");
				
				return sb.toString();
			}
			else {
				return null;
			}
		}
		
		if (hit.m() != null) {
			
			NodeRecord record = nodeRecords.get(hit.m());
			
			// record.label is only set when updateNodeLabels had to truncate the value, so plain
			// object nodes usually return a null tooltip here unless the graph option applies.
			if (record != null) {
				if (parentFrame.getGraphPanel().isGraphOptionEnabled() && !record.item.getKind().isSimple()) {
					StringBuilder sb = new StringBuilder();
					sb.append("<html>");
					appendObjectText(sb, record.item);
					if (record.label != null) {
						sb.append("<br>");
						ColorFormat.appendFormatted(sb, record.label, false, false);
					}
					return sb.toString();
				}
				else {
					return record.label;
				}
			}
			else {
				ObjectReference ref = heapObjectsByNode.get(hit.m());
				
				// Frame references on an HPROF session with a non-zero target id show formatted
				// stack frames for that id and line. Otherwise the tooltip falls back to the
				// method text from appendFieldText.
				if (ref != null && ref.getType() == ReferenceType.JAVA_FRAME) {
					if (isHprofProfile() && ref.getTargetId() != 0) {
						List list = getParentFrame().getDataSource().getStackFrames(ref.getTargetId(), ref.getLine());
						
						if (list != null) {
							StringBuilder sb = new StringBuilder("<html>");
							sb.append(StackTraceFormatter.formatTrace(((SessionFrame) getParentFrame().getFrame()).getMainPanel(), list, "<br>", false, true, 20));
							return sb.toString();
						}
					}
					
					StringBuilder sb = new StringBuilder();
					appendFieldText(sb, ref, "", new StackFrameRenderer.RenderOptions().setPrefixSeparator(true).setIncludeArguments(true));
					return sb.toString();
				}
			}
		}
		return null;
	}

	private boolean isHprofProfile() {
		return ((SessionFrame) getParentFrame().getFrame()).getController().getAgentType() == AgentType.HPROF;
	}

	/**
	 * When cell.c() returns 0 the expand-all action runs, otherwise the single-step expand runs.
	 * Each runs only if enabled, and neither runs while an update is in progress.
	 */
	@Override
	protected void activateSelected() {
		r cell = getSelectedCell();
		if (cell != null && isUpdating() == false) {
			if (cell.c() == 0) {
				if (parentFrame.getExpandAllAction().isEnabled()) {
					parentFrame.getExpandAllAction().actionPerformed(new ActionEvent(this, 0, null));
				}
			}
			else {
				if (parentFrame.getExpandAction().isEnabled()) {
					parentFrame.getExpandAction().actionPerformed(new ActionEvent(this, 0, null));
				}
			}
		}
	}

	@Override
	protected void handleAction(r cell, final LinkedHashSet cells, Action action) {
		if (isUpdating()) {
			return;
		}
		
		// Expand and navigate need an object node, so they are skipped for reference nodes.
		// Remove, select and highlight below work on any cells.
		final BaseTreeModel item = getObjectOf(cell);
		
		if (item != null) {
			if (action instanceof ExpandableNodeAction) {
				expandNode(cell, (ExpandableNodeAction) action, item);
			}
			else if (action instanceof NavigateAction) {
				// Navigation sets a fresh edit rooted at the item as the panel's pending layout
				// before asking the panel to reveal the item.
				GraphUndoableEdit edit = createHistoryEdit();
				edit.setRoot(item);
				parentFrame.getGraphPanel().setPendingLayout(edit);
				parentFrame.getGraphPanel().revealItem(item);
			}
		}
		
		if (action instanceof RemoveAction) {
			// All selected cells are removed in one edit, so one undo restores them together. A
			// node is made the root only when it was the only cell.
			GraphUndoableEdit edit = createHistoryEdit();
			for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
				r selectedCell = (r) iterator.next();
				removeNode(selectedCell, edit, cells.size() == 1);
			}
			addEdit(edit);
		}
		else if (action instanceof SelectAction) {
			notifySelection((Collection) cells);
		}
		else if (action instanceof SelectObjectsAction) {
			selectNodes(cells);
		}
		else if (action instanceof HighlightAction) {
			// Highlighting is queued on the event thread, since it may open a modal dialog.
			EventQueue.invokeLater(() -> highlightPath(cells));
		}
	}
	
	/**
	 * Checks heapObjectsByNode first and nodeRecords second, because a cell is in only one of
	 * them. item stays null for reference nodes, so removeEdges then takes the item for each
	 * cell.k() edge from that edge's d() end.
	 */
	protected void removeNode(r cell, GraphUndoableEdit edit, boolean root) {
		Object data = heapObjectsByNode.remove(cell);
		BaseTreeModel item = null;
		if (data == null) {
			NodeRecord record = nodeRecords.remove(cell);
			if (record != null) {
				item = record.item;
				data = item;
			}
		}
		if (root) {
			edit.setRoot(data);
		}
		// The node state is recorded before its edges go, so undo can rebuild the node with its
		// color and expansion.
		edit.recordNodeRemoval(data, model.l(cell));
		removeEdges(cell.k(), item, edit);
		removeEdges(cell.l(), null, edit);
		nodesByObject.remove(data);
		forgetCell(cell);
	}

	protected GraphUndoableEdit createHistoryEdit() {
		return new GraphUndoableEdit();
	}

	/**
	 * Snapshots both ends of each edge before clearing their expansion state, so the end nodes
	 * stop showing as expanded and undo can restore them. Each labeled edge is recorded with
	 * whether it was red, then deleted from the model.
	 */
	private void removeEdges(d.c.g edges, BaseTreeModel item, GraphUndoableEdit edit) {
		bo model = view.J();
		for ( ; edges.d(); edges.b()) {
			d.c.f edge = edges.h();
			NodeCell sourceStyle = (NodeCell) model.l(edge.c());
			edit.putNodeStateFor(edge.c(), sourceStyle);
			sourceStyle.setExpansionState(ExpansionState.UNEXPANDED);
			NodeCell targetStyle = (NodeCell) model.l(edge.d());
			edit.putNodeStateFor(edge.d(), targetStyle);
			targetStyle.setExpanded(false);
			EdgeLabelRecord edgeRecord = edgeLabels.remove(edge);
			if (edgeRecord != null) {
				edit.recordEdgeRemoval(new EdgeRecord(edgeRecord.ref, item != null ? item : getObjectOf(edge.d()), Color.RED.equals(model.k(edge).D())));
			}
			model.c(edge);
		}
	}

	/**
	 * The node is snapshotted before any change, so undo restores its expansion state.
	 */
	private void expandNode(r cell, ExpandableNodeAction action, final BaseTreeModel item) {
		GraphUndoableEdit edit = createHistoryEdit();
		NodeCell style = (NodeCell) view.J().l(cell);
		edit.putNodeStateFor(cell, style);

		ObjectGraphPanel graphPanel = parentFrame.getGraphPanel();
		graphPanel.setPendingLayout(edit);
		// Expand-one needs a collapsed index and expand-all a full index. A missing index returns
		// without adding an edit or rebuilding. If both flags are set, both steps run in order.
		if (action.isExpandOne()) {
			int index = graphPanel.findCollapsedIndex(item);
			if (index < 0) {
				return;
			}
			style.setExpanded(true);
			graphPanel.setCollapsedAt(item, index, 0);
		}
		if (action.isExpandAll()) {
			int index = graphPanel.findFullIndex(item);
			if (index < 0) {
				return;
			}
			style.setExpansionState(ExpansionState.FULL);
			graphPanel.setFullAt(item, index, 0);
		}
		graphPanel.setPendingLayout(null);
		edit.setRoot(item);
		
		addEdit(edit);
		
		rebuildGraph(true);
		refreshLater();
	}
	
	/**
	 * References that are object nodes get their own SALMON node, created already marked expanded
	 * and FULL. Other references resolve to the node of their owner.
	 */
	private r nodeForReference(ObjectReference ref, GraphUndoableEdit edit) {
		if (ref.isObjectNode()) {
			r cell = nodesByObject.get(ref);
			if (cell == null) {
				// Thread-related references start with an empty label; updateThreadNodeLabels
				// fills it on each rebuild.
				cell = createNode(nodeLabelText(ref));
				if (edit != null) {
					edit.addNode(ref);
				}
				heapObjectsByNode.put(cell, ref);
				nodesByObject.put(ref, cell);
				NodeCell nodeStyle = (NodeCell) model.l(cell);
				nodeStyle.a(SALMON);
				styleNode(nodeStyle);
				nodeStyle.setExpanded(true);
				nodeStyle.setExpansionState(ExpansionState.FULL);
			}
			return cell;
		}
		else {
			BaseTreeModel owner = ref.getOwner();
			return nodeForObject(owner, edit);
		}
	}

	/**
	 * Builds text of the form type label, then " of " and the thread name when one is found for a
	 * non-zero target id, then the method after " in" and a newline. Escaping follows the graph
	 * option.
	 */
	private String describeHeapReference(ObjectReference ref) {
		StringBuilder label = new StringBuilder(ref.getType().getLabel().getText());
		if (ref.getTargetId() != 0) {
			String threadName = ReferenceType.threadNameOf(ref.getTargetId(), ((SessionFrame) getOwnerView().getFrame()).getMainPanel().getSettingsCache());
			if (threadName != null && !threadName.isEmpty()) {
				label.append(" of ").append(threadName);
			}
		}
		appendFieldText(label, ref, " in\n", new StackFrameRenderer.RenderOptions().setEscape(parentFrame.getGraphPanel().isGraphOptionEnabled()).setSeparator("\n").setPrefixSeparator(true));
		return label.toString();
	}

	/**
	 * Appends only when the method id is non-zero, the session has an object table and the lookup
	 * finds the entry; otherwise label is left as it was.
	 */
	private void appendFieldText(StringBuilder label, ObjectReference ref, String sep, StackFrameRenderer.RenderOptions opts) {
		long id = ref.getMethodId();
		SessionView sessionView = ((SessionFrame) getOwnerView().getFrame()).getMainPanel();
		if (id != 0 && sessionView.getObjects() != null) {
			MethodInfo2 mi = (MethodInfo2) sessionView.getObjects().getById(id);
			if (mi != null) {
				label.append(sep);
				StackFrameRenderer.renderFrameUsing(opts, label, mi.getClassData(), mi, -1, sessionView);
			}
		}
	}

	private String nodeLabelText(ObjectReference ref) {
		SessionView sessionView = ((SessionFrame) getOwnerView().getFrame()).getMainPanel();
		return ref.getType().isThreadRelated() ? "" : ref.getNameRef().getNameWithStyle(sessionView.getClasses(), sessionView.getObjects(), sessionView.getSettingsCache()).getText();
	}

	/**
	 * Object nodes and instance-of-class references use the styled name. Other references ask
	 * their owner to describe the name, with offset passed through, and give null when there is no
	 * owner. A null label still takes part in edge matching.
	 */
	private String describeEdge(ObjectReference ref, boolean offset) {
		if (ref.isObjectNode() || ref.getType() == ReferenceType.INSTANCE_OF_CLASS) {
			SessionView sessionView = ((SessionFrame) getOwnerView().getFrame()).getMainPanel();
			return ref.getNameRef().getNameWithStyle(sessionView.getClasses(), sessionView.getObjects(), sessionView.getSettingsCache()).getText();
		}
		else {
			BaseTreeModel owner = ref.getOwner();
			if (owner != null) {
				return owner.describeRef(ref.getNameRef(), offset);
			}
			return null;
		}
	}

	/**
	 * New object nodes start with an empty label, which updateNodeLabels fills in. Items that are
	 * not leaves are marked FULL right away.
	 */
	private r nodeForObject(BaseTreeModel item, GraphUndoableEdit edit) {
		r cell = nodesByObject.get(item);
		if (cell == null) {
			if (edit != null) {
				edit.addNode(item);
			}
			cell = createNode("");
			nodeRecords.put(cell, new NodeRecord(item));
			nodesByObject.put(item, cell);
			NodeCell nodeStyle = (NodeCell) model.l(cell);
			styleNode(nodeStyle);
			if (!item.isLeaf()) {
				nodeStyle.setExpansionState(ExpansionState.FULL);
			}
		}
		return cell;
	}

	/**
	 * Runs at once when already on the event thread; otherwise it is queued there.
	 */
	public void refreshLater() {
		Runnable runnable = () -> {
			updateGraph(false);
			view.F();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Copies the entries under the map's lock, then builds each label outside it. Class nodes turn
	 * YELLOW unless they already carry one of the blue highlight colors.
	 */
	private void updateNodeLabels() {
		List list;
		synchronized (nodeRecords) {
			list = new ArrayList<>(nodeRecords.entrySet());
		}
		boolean escape = parentFrame.getGraphPanel().isGraphOptionEnabled();
		for (Map.Entry entry : (List<Map.Entry>) list) {
			r cell = (r) entry.getKey();
			gt style = view.J().l(cell);
			boolean highlighted = isHighlighted(style);
			BaseTreeModel item = ((NodeRecord) entry.getValue()).item;
			StringBuilder text = new StringBuilder();
			if (item instanceof ClassRecord) {
				ClassRecord classRecord = (ClassRecord) item;
				text.append("class ");
				StackFrameRenderer.appendTypeName(text, classRecord.getClassData().getTypeName(), escape);
				if (!highlighted) {
					style.a(YELLOW);
				}
			}
			else {
				StackFrameRenderer.appendTypeName(text, item.getClassName(((SessionFrame) getOwnerView().getFrame()).getMainPanel().getClasses()), escape);
			}
			// With value text and sizes on, the size goes on the first line; without value text,
			// the size gets its own line.
			if (item.hasValueText()) {
				String valueText = parentFrame.getDataSource().getValueText(item);
				if (parentFrame.getGraphPanel().isShowSizes()) {
					text.append(" ").append(parentFrame.getContext().getSizeText(item));
				}
				if (valueText != null) {
					String shortText = valueText;
					// The value may be as long as the first line, but at least 40 characters. For
					// a 16-character type name, maxLength is 40, so a 100-character value is
					// passed to truncate with 40, and the full value (truncated with 150) is kept
					// for the tooltip.
					int maxLength = Math.max(40, text.length());
					if (shortText.length() > maxLength) {
						shortText = StringUtils.truncate(shortText, maxLength);
						((NodeRecord) entry.getValue()).label = StringUtils.truncate(valueText, MAX_LABEL_LENGTH);
					}
					text.append("\n").append(shortText);
				}
			}
			else if (parentFrame.getGraphPanel().isShowSizes()) {
				text.append("\n").append(parentFrame.getContext().getSizeText(item));
			}
			setNodeLabel(style, text.toString());
			styleNode(style);
		}
		updateThreadNodeLabels();
	}

	/**
	 * Copies the entries while holding the map's monitor, then relabels only thread-related
	 * reference nodes with describeHeapReference, skipping cells whose style lookup returns null.
	 */
	private void updateThreadNodeLabels() {
		List list;
		synchronized (heapObjectsByNode) {
			list = new ArrayList<>(heapObjectsByNode.entrySet());
		}
		for (Map.Entry entry : (List<Map.Entry>) list) {
			if (((ObjectReference) entry.getValue()).getType().isThreadRelated()) {
				r cell = (r) entry.getKey();
				gt style = view.J().l(cell);
				if (style != null) {
					setNodeLabel(style, describeHeapReference((ObjectReference) entry.getValue()));
					styleNode(style);
				}
			}
		}
	}

	private boolean isHighlighted(gt style) {
		return style.s().equals(BLUE_SELECTED) || style.s().equals(BLUE_PATH);
	}

	/**
	 * The third runWithProgress argument is true when keeping the current layout or when model.g()
	 * is below 3000. The view is fitted even after a failed layout.
	 */
	public void rebuildGraph(boolean newLayout) {
		runWithProgress(this::updateNodeLabels, "Generating graph", !newLayout || model.g() < 3000);
		try {
			layoutGraph(newLayout);
		}
		catch (RuntimeException e) {
			// a failed layout keeps the current node positions
		}
		fitGraphToView();
	}

	/**
	 * Runs on the event thread: resets the view rectangle, calls view.G(), then pads the bounds
	 * from view.u() by 50 pixels on every side.
	 */
	private void fitGraphToView() {
		SwingLafUtils.runOnEdt(() -> {
			view.a(0, 0, 0, 0);
			view.G();
			Rectangle bounds = view.u();
			view.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
		});
	}

	/**
	 * Object nodes give their item's class data, and class-reference nodes are looked up by target
	 * id. Any other selection, including none, gives null.
	 */
	public ClassData getSelectedClassData() {
		ClassData classData = null;
		r cell = getSelectedCell();
		BaseTreeModel item = getObjectOf(cell);
		if (item != null) {
			classData = item.getClassData();
		}
		else {
			ObjectReference ref = heapObjectsByNode.get(cell);
			if (ref != null && ref.getType().isClassReference()) {
				classData = ((SessionFrame) getOwnerView().getFrame()).getMainPanel().getClassById(ref.getTargetId());
			}
		}
		return classData;
	}

	/**
	 * Paints every edge from graph.O().a() black first, so only the new result stays red.
	 */
	public void highlightPath(LinkedHashSet<r> cells) {
		bo graph = view.J();
		d.c.g allEdges = graph.O().a();
		while (allEdges.d()) {
			graph.k(allEdges.h()).a(Color.BLACK);
			allEdges.b();
		}
		// Acts only on exactly two cells that are both object nodes; the set's insertion order
		// decides which is first and which is second.
		if (cells.size() == 2) {
			Iterator iterator = cells.iterator();
			r first = (r) iterator.next();
			r second = (r) iterator.next();
			BaseTreeModel firstItem = getObjectOf(first);
			BaseTreeModel secondItem = getObjectOf(second);
			if (firstItem != null && secondItem != null) {
				// try a directed path either way, then an undirected one, before asking the backend
				d.c.h path = w.a(graph, first, second, true, UNIT_WEIGHT);
				if (path.size() == 0) {
					path = w.a(graph, second, first, true, UNIT_WEIGHT);
				}
				if (path.size() == 0) {
					path = w.a(graph, second, first, false, UNIT_WEIGHT);
				}
				// The options panel is created once and reused. Unless the dialog is canceled,
				// second is kept as pendingTarget and a request with both item ids and the chosen
				// limits is sent; the answer arrives in showPathResults.
				if (path.size() == 0) {
					if (pathFinder == null) {
						pathFinder = new PathSearchOptionsPanel(parentFrame.getDataSource());
					}
					pathFinder.showDialog(true);
					if (!pathFinder.isCanceled()) {
						pendingTarget = second;
						PathSearchMessage message = new PathSearchMessage(firstItem.getId(), secondItem.getId(), pathFinder.getMaxPathCount(), pathFinder.getMaxDepth(), pathFinder.isWeakReferencesIncluded(), pathFinder.isSoftReferencesIncluded(), pathFinder.isBidirectional());
						parentFrame.getDataSource().sendRequest(message);
					}
				}
				else {
					d.c.g pathEdges = path.a();
					while (pathEdges.d()) {
						graph.k(pathEdges.h()).a(Color.RED);
						pathEdges.b();
					}
					view.F();
				}
			}
		}
	}

	protected BaseTreeModel getObjectOf(r cell) {
		NodeRecord record = nodeRecords.get(cell);
		return record == null ? null : record.item;
	}

	/**
	 * A set flag or a failed response only clears pendingTarget, a set flag also showing the
	 * stopped notice. A null item list shows a no-path message.
	 */
	public void showPathResults(PathSearchResponse response) {
		List items = response.getItems();
		if (response.isFlag()) {
			SwingUtilities.invokeLater(IconLoader::showStopped);
			pendingTarget = null;
		}
		else if (response.isFailed()) {
			pendingTarget = null;
		}
		else {
			if (items == null) {
				SwingUtilities.invokeLater(() -> IconLoader.showMessage(getParentFrame().getDataSource().getWindow(), "No path was found between the selected items.", null, JOptionPane.INFORMATION_MESSAGE));
				pendingTarget = null;
			}
			else {
				// Each returned reference is added as a red edge against its referenced object,
				// all in one edit rooted at the pending target.
				GraphUndoableEdit edit = createHistoryEdit();
				for (Iterator iterator = items.iterator(); iterator.hasNext();) {
					TaggedReference reference = (TaggedReference) iterator.next();
					addReferenceEdge(reference, reference.getReferencedObject(), edit, true);
				}
				edit.setRoot(getObjectOf(pendingTarget));
				addEdit(edit);
				rebuildGraph(true);
				// pendingTarget is cleared inside the queued task, so it is still set when that
				// task selects it.
				SwingUtilities.invokeLater(() -> {
					updateGraph(false);
					selectCell(pendingTarget);
					view.F();
					pendingTarget = null;
				});
			}
		}
	}
	
	@Override
	protected String stripArrows(String text) {
		return text != null ? text.replaceAll(String.valueOf(ARROW_CHAR), "->") : null;
	}
	
	@Override
	protected GraphEdit createEdit() {
		return createHistoryEdit();
	}
	
	/**
	 * Bridges the base GraphEdit API; the cast holds for edits made by createEdit, which returns
	 * createHistoryEdit.
	 */
	@Override
	protected void removeNode(r selectedCell, GraphEdit edit, boolean root) {
		removeNode(selectedCell, (GraphUndoableEdit) edit, root);
	}

	/**
	 * Ties a cell to its model item; label holds the full value text only after updateNodeLabels
	 * truncated the node text.
	 */
	private static class NodeRecord extends RecordBase {
		BaseTreeModel item;

		private NodeRecord(BaseTreeModel item) {
			this.item = item;
		}
	}

	private static class RecordBase {
		String label;
	}

	/**
	 * label is the edge text built with offset true and used for matching; ref is kept for
	 * tooltips and removal records.
	 */
	private static class EdgeLabelRecord extends RecordBase {
		ObjectReference ref;

		private EdgeLabelRecord(String label, ObjectReference ref) {
			this.label = label;
			this.ref = ref;
		}
	}

	/**
	 * Holds what addReferenceEdge needs to rebuild an edge, plus whether it was red.
	 */
	private static class EdgeRecord {
		ObjectReference ref;
		BaseTreeModel item;
		boolean highlighted;

		public EdgeRecord(ObjectReference ref, BaseTreeModel item, boolean highlighted) {
			this.ref = ref;
			this.item = item;
			this.highlighted = highlighted;
		}
	}

	/**
	 * Undoable graph change keyed by items and references rather than cells, so it still applies
	 * after cells are deleted and recreated.
	 */
	public class GraphUndoableEdit extends GraphEdit<Object, EdgeRecord> {
		
		/**
		 * Existing edges turned red by a highlight; undo paints them black and redo paints them
		 * red again.
		 */
		private List<EdgeRecord> edges = new ArrayList<EdgeRecord>();
		
		/**
		 * Items whose nodes were newly created by selectObjects.
		 */
		private Set<Object> changedItems = new HashSet<Object>();

		public void addEdge(EdgeRecord edge) {
			edges.add(edge);
		}
		
		@Override
		protected Object findNode(r cell) {
			BaseTreeModel item = getObjectOf(cell);
			if (item != null) {
				return item;
			}
			return heapObjectsByNode.get(cell);
		}
		
		@Override
		public boolean isUnchanged() {
			// An edit that only recolored edges still counts as a change.
			return super.isUnchanged() && edges.isEmpty();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			applyColor(Color.BLACK);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			applyColor(Color.RED);
		}

		/**
		 * Finds each recorded edge again and sets its color; edges no longer in the graph are
		 * skipped.
		 */
		protected void applyColor(Color color) {
			List newEdges = new ArrayList<>();
			for (EdgeRecord edge : edges) {
				d.c.f anEdge = findEdge(edge);
				if (anEdge != null) {
					bf edgeStyle = model.k(anEdge);
					boolean highlighted = Color.RED.equals(edgeStyle.D());
					newEdges.add(new EdgeRecord(edge.ref, edge.item, highlighted));
					edgeStyle.a(color);
				}
			}
		}
		
		@Override
		protected Map<Object, NodeSnapshot> computeStates(List<Object> restoreNodes, List<Object> removedNodes, List<EdgeRecord> restoreEdges, List<EdgeRecord> removedEdges, Map<Object, NodeSnapshot> saved) {

			// Restore states and add nodes...
			for (Object item : restoreNodes) {
				if (item instanceof BaseTreeModel) {
					nodeForObject((BaseTreeModel) item, null);
				}
				else {
					nodeForReference((ObjectReference) item, null);
				}
			}
			for (EdgeRecord edge : restoreEdges) {
				addReferenceEdge(edge.ref, edge.item, null, edge.highlighted);
			}
			
			// Remove stuff...
			for (EdgeRecord edge : removedEdges) {
				d.c.f anEdge = findEdge(edge);
				if (anEdge != null) {
					edgeLabels.remove(anEdge);
					model.c(anEdge);
				}
			}
			Map<Object, NodeSnapshot> currentStates = new HashMap<Object, NodeSnapshot>();
			for (Object item : removedNodes) {
				r node = nodesByObject.remove(item);
				if (node != null) {
					gt style = model.l(node);
					if (style instanceof NodeCell) {
						currentStates.put(item, ((NodeCell) style).getSnapshot());
					}
					model.c(node);
				}
			}
			if (saved != null) {
				for (Map.Entry<Object,NodeSnapshot> entry : saved.entrySet()) {
					r node = nodesByObject.get(entry.getKey());
					if (node != null) {
						gt style = model.l(node);
						if (style instanceof NodeCell) {
							NodeCell nodeStyle = (NodeCell) style;
							currentStates.put(entry.getKey(), nodeStyle.getSnapshot());
							nodeStyle.a(entry.getValue().getFillColor());
							nodeStyle.setExpansionState(entry.getValue().getExpansionState());
							nodeStyle.setExpanded(entry.getValue().getExpanded());
						}
					}
				}
			}
			// Rebuilds before reselecting the root so the selection lands on a placed node.
			rebuildGraph(true);
			if (rootNode != null) {
				r cell = nodesByObject.get(rootNode);
				if (cell != null) {
					ReferenceGraphView.this.setSelected(cell, true);
				}
			}
			view.F();
			return currentStates;
		}

		/**
		 * Locates an edge from the reference's node, or its owner's node, to the item's node whose
		 * stored label equals describeEdge with offset true, the same text addReferenceEdge
		 * stores. It gives null when either node is missing.
		 */
		private d.c.f findEdge(EdgeRecord edge) {
			r target = nodesByObject.get(edge.item);
			r source = edge.ref.isObjectNode() ? nodesByObject.get(edge.ref) : nodesByObject.get(edge.ref.getOwner());
			if (source != null && target != null) {
				String label = describeEdge(edge.ref, true);
				d.c.g outEdges = source.l(); 
				while (outEdges.d()) {
					d.c.f anEdge = outEdges.h();
					EdgeLabelRecord labelRecord = edgeLabels.get(anEdge);
					String anEdgeLabel = labelRecord != null ? labelRecord.label : null;
					if (anEdge.d().equals(target) && (label == null && anEdgeLabel == null || (label != null && label.equals(anEdgeLabel)))) {
						return anEdge;
					}
					outEdges.b();
				}
			}
			return null;
		}
	}
}
