/*
 * Implements the default editing tool of a graph view. Each press is classified into a click state
 * from what lies under the pointer, and the later release, drag and click callbacks dispatch on
 * that state. They either change the selection or hand the gesture to one of several child tools,
 * which overridable factory methods build at construction time and setters can replace. delegateTo
 * and forwardTo pass control to those children, and forwardTo refreshes cursor and tooltip when
 * control comes back. On activation a filter is stored under ORTHOGONAL_ROUTING_DPKEY when the
 * graph has none, and isAcceptedHit consults that key to decide whether an edge gesture goes to
 * the root tool.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.DataProvider;
import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.EdgeCursor;
import com.welneria.obf.diagram.base.EdgeList;
import com.welneria.obf.diagram.base.Graph;
import com.welneria.obf.diagram.base.Node2;
import com.welneria.obf.diagram.base.NodeCursor;
import com.welneria.obf.diagram.base.NodeList;
import com.welneria.obf.diagram.base.ObjectCursor;
import com.welneria.obf.diagram.util.Filter;
import com.welneria.obf.diagram.view.layout.Bounds;
import com.welneria.obf.B.I.layout.EdgeReconnector;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handlers read the switches through the isX getters rather than the fields, so a subclass that
 * overrides a getter changes behavior even where the field holds another value.
 */
public class EditMode extends InteractionTool {
	/**
	 * Key for the routing filter; findRoutingHandler looks it up first on the view and then on the
	 * paint context's view.
	 */
	public static final Object ORTHOGONAL_ROUTING_DPKEY = "y.view.EditMode.ORTHOGONAL_ROUTING_DPKEY";
	/**
	 * Bit flags read by hasSelection: 1 tests nodes, 2 and 4 both test edges, 8 bends, 16 node
	 * labels, 32 edge labels and 64 node handles.
	 */
	private static final int MASK_1 = 1;
	private static final int MASK_2 = 2;
	private static final int MASK_4 = 4;
	private static final int MASK_8 = 8;
	private static final int MASK_16 = 16;
	private static final int MASK_32 = 32;
	private static final int MASK_64 = 64;

	/**
	 * Click states set by updateHit and mousePressed; STATE_NONE matches no case in any dispatch
	 * switch, so a gesture that starts while a child tool is active triggers nothing here.
	 */
	static final int STATE_NONE = -1;
	static final int STATE_IDLE = 0;
	static final int STATE_NODE = 1;
	static final int STATE_NODE_SELECTED = 2;
	static final int STATE_GROUP = 3;
	static final int STATE_GROUP_SELECTED = 4;
	static final int STATE_EDGE = 5;
	static final int STATE_EDGE_SELECTED = 6;
	static final int STATE_LABEL = 7;
	static final int STATE_EDGE_LABEL = 8;
	static final int STATE_LABEL_SELECTED = 9;
	static final int STATE_EDGE_LABEL_SELECTED = 10;
	/**
	 * Chosen before any item test when a hoverable node reports a hit position other than 8;
	 * together with STATE_PORT it is handled only by onRelease, not by onLeftRelease or
	 * onRightDrag.
	 */
	static final int STATE_SECTION = 11;
	static final int STATE_PORT = 12;
	static final int STATE_HANDLE = 13;
	static final int STATE_HANDLE_SELECTED = 14;
	boolean moveEnabled;
	boolean labelEnabled;
	boolean bendEnabled;
	boolean portEnabled;
	boolean selectEnabled;
	boolean nodeHoverEnabled;
	boolean reconnectEnabled;
	boolean hoverEnabled;
	boolean handleEnabled;
	boolean resizeEnabled;
	boolean clickEnabled;
	boolean marqueeEnabled;
	boolean labelTooltips;
	boolean nodeTooltips;
	/**
	 * When true, selection clicks may add to a selection that already holds other kinds of items;
	 * the press handlers otherwise refuse such additions.
	 */
	boolean moving;
	boolean snapEnabled;
	private Cursor cursor;
	/**
	 * Hit from the last press; onRelease reads items from it, while onLeftRelease and onRightDrag
	 * read getCurrentCell().
	 */
	private HitInfo hitInfo;
	/**
	 * Cleared by each press and set by the first onRelease call, so only that first call sees
	 * select true, and a later release after a drag skips onLeftRelease's dispatch.
	 */
	private boolean dragging;
	/**
	 * Set when a right drag was delegated, so the next right release is swallowed instead of
	 * treated as a right click.
	 */
	private boolean hoverPending;
	private int clickState;
	protected InteractionTool hoverMode;
	protected InteractionTool dragMode;
	protected InteractionTool labelMode;
	protected InteractionTool portMode;
	protected InteractionTool bendMode;
	protected InteractionTool nodeMode;
	protected InteractionTool groupMode;
	protected InteractionTool handleMode;
	protected InteractionTool tooltipMode;
	protected MarqueeMode marqueeMode;
	protected InteractionTool edgeLabelMode;
	/**
	 * Node of the last press, hit directly or owning a hit handle; isDraggingNode reads it, and a
	 * press on any other item leaves the old value in place.
	 */
	protected Node2 hitNode;
	private boolean orthogonal;
	private boolean autoLayout;
	private int handleSize;
	private boolean toggleMode;
	private boolean createEnabled;
	private boolean allowLabelHit;

	/**
	 * This tool's own filter; it is compared by identity, so a provider installed by other code is
	 * neither replaced nor removed.
	 */
	private Filter routingMarker;
	private boolean labelEditing;
	private PropertyChangeListener graphListener;
	/**
	 * Guards forwardTo against recursing through the synthetic move event it sends.
	 */
	private boolean reentrant;
	/**
	 * Hit being cycled while snapping and the modifier are active; repeated presses at one point
	 * step through its items.
	 */
	private HitInfo snapCandidate;
	/**
	 * Press position kept for handleEdgeRelease, which looks for a bend at the press point rather
	 * than at the current pointer.
	 */
	private double pressX3;
	private double pressY3;
	/**
	 * Modifier bits that isModifierDown tests against the press event; the local variable of the
	 * same name in pickAt is a different value.
	 */
	private int hitMask;
	/**
	 * Built lazily by getRootMode, so it stays null until first requested or set.
	 */
	private InteractionTool rootMode;

	/**
	 * Both constructors set the same defaults, and initModes runs last. Because it calls
	 * overridable factories from this constructor, a subclass factory runs before that subclass's
	 * own field initializers.
	 */
	public EditMode(EditorContext2 ctx) {
		super(ctx);
		cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		orthogonal = true;
		autoLayout = true;
		moveEnabled = true;
		labelEnabled = true;
		bendEnabled = true;
		portEnabled = true;
		selectEnabled = true;
		nodeHoverEnabled = true;
		reconnectEnabled = true;
		hoverEnabled = false;
		handleEnabled = true;
		resizeEnabled = true;
		clickEnabled = true;
		marqueeEnabled = true;
		handleSize = 10;
		toggleMode = true;
		createEnabled = false;
		allowLabelHit = true;
		hitMask = 2;
		reentrant = false;
		setName("EDIT_MODE");
		initModes();
	}

	/**
	 * Same defaults as the context constructor; a new flag has to be added to both lists.
	 */
	public EditMode() {
		orthogonal = true;
		autoLayout = true;
		moveEnabled = true;
		labelEnabled = true;
		bendEnabled = true;
		portEnabled = true;
		selectEnabled = true;
		nodeHoverEnabled = true;
		reconnectEnabled = true;
		hoverEnabled = false;
		handleEnabled = true;
		resizeEnabled = true;
		clickEnabled = true;
		marqueeEnabled = true;
		handleSize = 10;
		toggleMode = true;
		createEnabled = false;
		allowLabelHit = true;
		hitMask = 2;
		reentrant = false;
		cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		setName("EDIT_MODE");
		initModes();
	}

	/**
	 * Each child tool is built once here; a later setter replaces the field, but the factory is
	 * not called again.
	 */
	private void initModes() {
		labelMode = createLabelMode();
		portMode = createPortMode();
		bendMode = createBendMode();
		nodeMode = createNodeMode();
		groupMode = createGroupMode();
		handleMode = createHandleMode();
		// The pairing is crossed: hoverMode takes the edge-label factory, dragMode the
		// default-port factory, tooltipMode the drag factory and edgeLabelMode the second root
		// factory. Overriding a factory therefore fills the field paired here, not the one its
		// name suggests.
		hoverMode = createEdgeLabelMode();
		dragMode = createDefaultPortMode();
		tooltipMode = createDragMode();
		marqueeMode = createMarqueeMode();
		edgeLabelMode = createRootMode2();
	}

	public boolean isAutoLayout() {
		return autoLayout;
	}

	public void setAutoLayout(boolean value) {
		autoLayout = value;
	}

	/**
	 * Pushes one switch into each child that still has its default type; each instanceof guard
	 * leaves a replaced child of another type untouched. The snapEnabled field and snapCandidate
	 * are not touched here.
	 */
	public void setSnappingEnabled(boolean value) {
		if (getLabelMode() instanceof LabelMode) {
			((LabelMode) getLabelMode()).setLabelEditable(value);
		}

		if (getNodeMode() instanceof MoveSelectionMode) {
			((MoveSelectionMode) getNodeMode()).setMoving(value);
			((MoveSelectionMode) getNodeMode()).getHandler().setShowGuides(value);
			((MoveSelectionMode) getNodeMode()).getHandler().setTrackPairs(value);
		}

		// getRootMode builds the root tool on first use, so this call can create it.
		if (getRootMode() instanceof OrthogonalEdgeRouter) {
			((OrthogonalEdgeRouter) getRootMode()).setEditorEnabled(value);
			((OrthogonalEdgeRouter) getRootMode()).getEditor().setEnabled(value);
		}

		// True sets a snap distance of 5.0 and false sets 0.0, alongside the automatic bend
		// switch.
		if (getBendMode() instanceof CreateEdgeMode) {
			((CreateEdgeMode) getBendMode()).setSnapDistance(value ? 5.0 : 0.0);
			((CreateEdgeMode) getBendMode()).setAutoBend(value);
		}

		if (getHandleMode() instanceof EdgeCreationMode) {
			((EdgeCreationMode) getHandleMode()).setRoutingEnabled(value);
		}

	}

	protected InteractionTool createLabelMode() {
		return new LabelMode();
	}

	protected MarqueeMode createMarqueeMode() {
		return new MarqueeMode();
	}

	protected InteractionTool createHandleMode() {
		return new EdgeCreationMode();
	}

	protected InteractionTool createDragMode() {
		return new PanTool();
	}

	protected InteractionTool createGroupMode() {
		return new GroupMode();
	}

	protected InteractionTool createNodeMode() {
		return new MoveSelectionMode();
	}

	protected InteractionTool createBendMode() {
		return new CreateEdgeMode();
	}

	protected InteractionTool createPortMode() {
		return new PortMode();
	}

	/**
	 * Returns null, so hoverMode starts empty, and isReconnectEnabled then depends only on its
	 * flag.
	 */
	protected InteractionTool createEdgeLabelMode() {
		return null;
	}

	/**
	 * Returns null, so dragMode starts empty and onClick and handleEditRequest do nothing until
	 * setDragMode or an override supplies one.
	 */
	protected InteractionTool createDefaultPortMode() {
		return null;
	}

	protected InteractionTool createRootMode2() {
		return new RootMode2();
	}

	public void setActive(boolean active) {
		if (!active) {
			InteractionTool m;
			// Deactivation first runs down the whole child chain so nested tools drop their state
			// before this one does.
			for (m = getChild(); m != null; m = m.getChild())
				m.setActive(active);

			// Removes the provider only if it is still this tool's marker.
			if (getViewModel().getDataProvider(ORTHOGONAL_ROUTING_DPKEY) == routingMarker)
				getViewModel().removeDataProvider(ORTHOGONAL_ROUTING_DPKEY);
			if (graphListener != null) {
				activeView.removePropertyChangeListener("Graph2D", graphListener);
				graphListener = null;
			}
		}
		super.setActive(active);
		if (active) {
			// Configuration and the routing check happen after the superclass has activated, so
			// activeView is the view being entered.
			configureView(activeView);
			DataProvider routingHandler = findRoutingHandler(getViewModel());
			// The marker goes in only when neither the graph nor the paint context's view already
			// supplies a handler.
			if (routingHandler == null) {
				// Follows graph replacement on the view: removes the marker from the old graph if
				// it is ours and installs it on the new graph unless that graph has its own
				// handler.
				graphListener = new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent event) {
						Graph oldValue = (Graph) event.getOldValue();
						if (oldValue != null && oldValue.getDataProvider(ORTHOGONAL_ROUTING_DPKEY) == routingMarker)
							oldValue.removeDataProvider(ORTHOGONAL_ROUTING_DPKEY);
						if (findRoutingHandler(EditMode.this.activeView.getModel()) == null)
							EditMode.this.activeView.getModel().setDataProvider(ORTHOGONAL_ROUTING_DPKEY, routingMarker);
					}

				};
				activeView.addPropertyChangeListener("Graph2D", graphListener);
				// The marker answers isAcceptedHit for edges and false for everything else;
				// isAcceptedHit ignores the marker itself, so with it installed an edge counts as
				// accepted exactly when labelEditing is true.
				getViewModel().setDataProvider(ORTHOGONAL_ROUTING_DPKEY, routingMarker = new Filter() {

					public boolean getBool(Object o) {
						if (o instanceof Edge) {
							Edge edge = (Edge) o;
							return isAcceptedHit(edge);
						} else {
							return false;
						}
					}

				});
			}
		}
	}

	/**
	 * Walks the child chain from the nearest child down, stopping each child that reports editing,
	 * and stops this tool last.
	 */
	public void stopEditing() throws UnsupportedOperationException {
		InteractionTool m = getChild();
		do {
			if (m == null)
				break;
			if (m.isEditing())
				m.stopEditing();
			m = m.getChild();
		} while (true);
		super.stopEditing();
	}

	public void forwardTo(InteractionTool tool, MouseEvent oldEvent, MouseEvent newEvent, MouseEvent refEvent) {
		// The child is read before the superclass call because that call changes the chain.
		InteractionTool m = getChild();
		super.forwardTo(tool, oldEvent, newEvent, refEvent);
		// Refreshes only when a child was active and control now returns to this tool.
		if (m != null && tool == null && !reentrant) {
			reentrant = true;
			try {
				MouseEvent mEvent = activeView.getLastMouseEvent();
				// A synthetic event one millisecond after the last one, at the same position with
				// no modifiers, goes through mouseMoved so onMove recomputes cursor and tooltip;
				// it is skipped when the last event's ID is 505.
				if (mEvent != null && mEvent.getID() != 505)
					mouseMoved(new MouseEvent(activeView.getCanvasComponentJ(), 503, mEvent.getWhen() + 1L, 0, mEvent.getX(),
							mEvent.getY(), 0, false));
			} finally {
				reentrant = false;
			}
		}
	}

	/**
	 * Applies the view settings on activation: units only when autoLayout is on, then this tool's
	 * cursor, then a repaint.
	 */
	protected void configureView(GraphComponent view) {
		if (autoLayout)
			view.setUnits(20, 30);
		view.setCursorAll(getCursor());
		view.refresh();
	}

	public void setMoving(boolean value) {
		moving = value;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setLabelEditing(boolean value) {
		labelEditing = value;
	}

	public boolean isLabelEditing() {
		return labelEditing;
	}

	public void setResizeEnabled(boolean value) {
		resizeEnabled = value;
	}

	public void setMoveEnabled(boolean value) {
		moveEnabled = value;
	}

	public void setClickEnabled(boolean value) {
		clickEnabled = value;
	}

	public void setLabelEnabled(boolean value) {
		labelEnabled = value;
	}

	/**
	 * Also passes the switch to a CreateEdgeMode bend tool; a bend tool of another type only sees
	 * the field change.
	 */
	public void setBendEnabled(boolean value) {
		bendEnabled = value;
		if (bendMode instanceof CreateEdgeMode)
			((CreateEdgeMode) bendMode).setBendsAllowed(bendEnabled);
	}

	public void setSelectEnabled(boolean value) {
		selectEnabled = value;
	}

	public void setPortEnabled(boolean value) {
		portEnabled = value;
	}

	public void setHandleEnabled(boolean value) {
		handleEnabled = value;
	}

	public void setOrthogonal(boolean value) {
		orthogonal = value;
	}

	public void setReconnectEnabled(boolean value) {
		reconnectEnabled = value;
	}

	public void setHoverEnabled(boolean value) {
		hoverEnabled = value;
	}

	public void setNodeHoverEnabled(boolean value) {
		nodeHoverEnabled = value;
	}

	public void setMarqueeEnabled(boolean value) {
		marqueeEnabled = value;
	}

	public boolean isResizeEnabled() {
		return resizeEnabled;
	}

	public boolean isMoveEnabled() {
		return moveEnabled;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public boolean isLabelEnabled() {
		return labelEnabled;
	}

	public boolean isBendEnabled() {
		return bendEnabled;
	}

	public boolean isOrthogonal() {
		return orthogonal;
	}

	public boolean isPortEnabled() {
		return portEnabled;
	}

	public boolean isHandleEnabled() {
		return handleEnabled;
	}

	public boolean isMarqueeEnabled() {
		return marqueeEnabled;
	}

	public boolean isSelectEnabled() {
		return selectEnabled;
	}

	/**
	 * Reconnection counts as enabled only while no hover tool is set; onRightPress uses this to
	 * pick between the tooltip and hover children.
	 */
	public boolean isReconnectEnabled() {
		return reconnectEnabled && hoverMode == null;
	}

	public boolean isHoverEnabled() {
		return hoverEnabled;
	}

	public boolean isNodeHoverEnabled() {
		return nodeHoverEnabled;
	}

	/**
	 * Disabling clears any tooltip still shown, guarded against a null view.
	 */
	public void setLabelTooltips(boolean value) {
		labelTooltips = value;
		if (!labelTooltips && activeView != null)
			activeView.setToolTipText(null);
	}

	public boolean isLabelTooltips() {
		return labelTooltips;
	}

	public void setNodeTooltips(boolean value) {
		nodeTooltips = value;
		if (!nodeTooltips && activeView != null)
			activeView.setToolTipText(null);
	}

	public boolean isNodeTooltips() {
		return nodeTooltips;
	}

	/**
	 * Disabling also drops the cycled candidate, so re-enabling starts a fresh cycle instead of
	 * resuming an old one.
	 */
	public void setSnapEnabled(boolean value) {
		snapEnabled = value;
		if (!value)
			snapCandidate = null;
	}

	public boolean isSnapEnabled() {
		return snapEnabled;
	}

	/**
	 * With the default 2, a press counts as modified when its modifiers share that bit.
	 */
	public void setHitMask(int value) {
		hitMask = value;
	}

	public int getHitMask() {
		return hitMask;
	}

	public InteractionTool getDragMode() {
		return dragMode;
	}

	public void setDragMode(InteractionTool newMode) {
		dragMode = newMode;
	}

	public InteractionTool getHoverMode() {
		return hoverMode;
	}

	public void setHoverMode(InteractionTool newMode) {
		hoverMode = newMode;
	}

	public InteractionTool getNodeMode() {
		return nodeMode;
	}

	public void setNodeMode(InteractionTool newMode) {
		nodeMode = newMode;
	}

	public MarqueeMode getMarqueeMode() {
		return marqueeMode;
	}

	public void setMarqueeMode(MarqueeMode newMode) {
		marqueeMode = newMode;
	}

	public InteractionTool getBendMode() {
		return bendMode;
	}

	public void setBendMode(InteractionTool newMode) {
		bendMode = newMode;
	}

	public InteractionTool getPortMode() {
		return portMode;
	}

	public void setPortMode(InteractionTool newMode) {
		portMode = newMode;
	}

	/**
	 * Both left-press variants only classify the hit; every action waits for the release or drag
	 * callbacks.
	 */
	public void onLeftPress(double x, double y) {
		updateHit(x, y);
	}

	public void onLeftPressAlt(double x, double y) {
		updateHit(x, y);
	}

	/**
	 * Acts only when no drag happened since the press, dispatching with select false, so a plain
	 * click replaces the selection with the hit item.
	 */
	public void onLeftRelease(double x, double y) {
		GraphView view = getViewModel();
		if (!dragging)
			switch (clickState) {
			case STATE_IDLE: // '\0'
				handleBackgroundPress(view, x, y, false);
				break;

			case STATE_NODE: // '\001'
				handleNodePress(view, getCurrentCell().getNode(), false, x, y, false);
				break;

			case STATE_NODE_SELECTED: // '\002'
				handleNodePress(view, getCurrentCell().getNode(), true, x, y, false);
				break;

			case STATE_GROUP: // '\003'
				handleGroupPress(view, getCurrentCell().getGroup(), false, x, y, false);
				break;

			case STATE_GROUP_SELECTED: // '\004'
				handleGroupPress(view, getCurrentCell().getGroup(), true, x, y, false);
				break;

			case STATE_EDGE: // '\005'
				handleEdgePress(view, getCurrentCell().getEdge(), false, x, y, false);
				break;

			case STATE_EDGE_SELECTED: // '\006'
				handleEdgePress(view, getCurrentCell().getEdge(), true, x, y, false);
				break;

			case STATE_LABEL: // '\007'
				handleSectionPress(view, getCurrentCell().getLabel(), false, x, y, false);
				break;

			case STATE_EDGE_LABEL: // '\b'
				handleSectionPress(view, getCurrentCell().getEdgeLabel(), false, x, y, false);
				break;

			case STATE_LABEL_SELECTED: // '\t'
				handleSectionPress(view, getCurrentCell().getLabel(), true, x, y, false);
				break;

			case STATE_EDGE_LABEL_SELECTED: // '\n'
				handleSectionPress(view, getCurrentCell().getEdgeLabel(), true, x, y, false);
				break;

			case STATE_HANDLE: // '\r'
				handleBendAction(view, getCurrentCell().getHandle(), false, x, y, false);
				break;

			case STATE_HANDLE_SELECTED: // '\016'
				handleBendAction(view, getCurrentCell().getHandle(), true, x, y, false);
				break;
			}
	}

	/**
	 * With snap cycling active, deselects every item of the candidate except the first one its
	 * cursor yields.
	 */
	private void reselectCandidates() {
		if (isSnapEnabled() && isModifierDown())
			reselectGroup(snapCandidate.getObjects());
	}

	/**
	 * Labels respond only when orthogonal is set. With select, a selected label is deselected, and
	 * an unselected one is added only when no edges or nodes are selected or moving is on. Without
	 * select, the hook always runs and an unselected label becomes the sole selection.
	 */
	protected void handleSectionPress(GraphView view, TextComponent labeledItem, boolean wasSelected, double x, double y,
			boolean select) {
		boolean orth = isOrthogonal();
		if (select && orth) {
			reselectCandidates();
			if (wasSelected)
				setSectionSelected(view, labeledItem, false);
			else if ((!view.getSelectedEdges().valid() && !view.getSelectedNodes().valid()) || isMoving())
				setSectionSelected(view, labeledItem, true);
			view.updateInteractions();
			return;
		}
		onSectionSelected(labeledItem);
		if (!wasSelected && orth) {
			resetSelection(view);
			setSectionSelected(view, labeledItem, true);
			view.updateInteractions();
		}
	}

	/**
	 * Empty hook for subclasses, called on every non-select label press.
	 */
	protected void onSectionSelected(TextComponent textcomponent) {
	}

	/**
	 * Same dispatch as onLeftRelease with select true, so handlers toggle or add to the selection
	 * instead of replacing it.
	 */
	public void onRightDrag(double x, double y) {
		GraphView view = getViewModel();
		if (!dragging)
			switch (clickState) {
			case STATE_IDLE: // '\0'
				handleBackgroundPress(view, x, y, true);
				break;

			case STATE_NODE: // '\001'
				handleNodePress(view, getCurrentCell().getNode(), false, x, y, true);
				break;

			case STATE_NODE_SELECTED: // '\002'
				handleNodePress(view, getCurrentCell().getNode(), true, x, y, true);
				break;

			case STATE_GROUP: // '\003'
				handleGroupPress(view, getCurrentCell().getGroup(), false, x, y, true);
				break;

			case STATE_GROUP_SELECTED: // '\004'
				handleGroupPress(view, getCurrentCell().getGroup(), true, x, y, true);
				break;

			case STATE_EDGE: // '\005'
				handleEdgePress(view, getCurrentCell().getEdge(), false, x, y, true);
				break;

			case STATE_EDGE_SELECTED: // '\006'
				handleEdgePress(view, getCurrentCell().getEdge(), true, x, y, true);
				break;

			case STATE_LABEL: // '\007'
				handleSectionPress(view, getCurrentCell().getLabel(), false, x, y, true);
				break;

			case STATE_EDGE_LABEL: // '\b'
				handleSectionPress(view, getCurrentCell().getEdgeLabel(), false, x, y, true);
				break;

			case STATE_LABEL_SELECTED: // '\t'
				handleSectionPress(view, getCurrentCell().getLabel(), true, x, y, true);
				break;

			case STATE_EDGE_LABEL_SELECTED: // '\n'
				handleSectionPress(view, getCurrentCell().getEdgeLabel(), true, x, y, true);
				break;

			case STATE_HANDLE: // '\r'
				handleBendAction(view, getCurrentCell().getHandle(), false, x, y, true);
				break;

			case STATE_HANDLE_SELECTED: // '\016'
				handleBendAction(view, getCurrentCell().getHandle(), true, x, y, true);
				break;
			}
	}

	/**
	 * With select, a selected handle is deselected, and an unselected one is selected if moving is
	 * on or hasSelection(view, -73) is false. -73 in two's complement sets bits 1, 2, 4, 16 and 32
	 * and clears 8 and 64, so selected nodes, edges or labels block it while selected handles and
	 * bends do not.
	 */
	protected void handleBendAction(GraphView view, NodePort bend, boolean wasSelected, double x, double y, boolean select) {
		if (select) {
			if (wasSelected)
				setBendSelected(view, bend, false);
			else if (isMoving() || !hasSelection(view, -73))
				setBendSelected(view, bend, true);
			view.updateInteractions();
			return;
		}
		if (!wasSelected) {
			resetSelection(view);
			setBendSelected(view, bend, true);
			view.updateInteractions();
		}
	}

	// Checks whether any element of the kinds selected by the mask bits is selected.
	private boolean hasSelection(GraphView view, int mask) {
		// Nodes are scanned first and then edges, returning on the first match; each bit turns on
		// one test per element, so the cost grows with the element count times labels, handles and
		// bends.
		if (MASK_1 == (mask & MASK_1) || MASK_16 == (mask & MASK_16) || MASK_64 == (mask & MASK_64)) {
			NodeCursor nc = view.getNodeCursor();
			boolean check1 = MASK_1 == (mask & MASK_1);
			boolean check2 = MASK_16 == (mask & MASK_16);
			boolean check3 = MASK_64 == (mask & MASK_64);
			do {
				if (!nc.valid())
					break;
				Node2 node = nc.node();
				if (check1 && isNodeSelected(view, node))
					return true;
				if (check2) {
					NodeRealizer np = view.getRealizer(node);
					if (np.getLabelCount() > 0) {
						for (int i = 0, t = np.getLabelCount(); i < t; i++) {
							TextComponent l = np.getLabel(i);
							if (isSectionSelected(view, l))
								return true;
						}
					}
				}
				if (check3) {
					NodeRealizer np = view.getRealizer(node);
					if (np.getHandleCount() > 0) {
						for (Iterator<?> it = np.getHandleIterator(); it.hasNext();)
							if (isLabelSelected(view, (NodePort) it.next()))
								return true;

					}
				}
				nc.next();
			} while (true);
		}
		if (MASK_2 == (mask & MASK_2) || MASK_4 == (mask & MASK_4) || MASK_32 == (mask & MASK_32)
				|| MASK_8 == (mask & MASK_8)) {
			EdgeCursor ec = view.getEdgeCursor();
			// Bits 2 and 4 select the same edge test; either one is enough.
			boolean check1 = MASK_2 == (mask & MASK_2) || MASK_4 == (mask & MASK_4);
			boolean check2 = MASK_32 == (mask & MASK_32);
			boolean check3 = MASK_8 == (mask & MASK_8);
			do {
				if (!ec.valid())
					break;
				Edge edge = ec.edge();
				if (check1 && isEdgeSelected(view, edge))
					return true;
				if (check2) {
					AbstractEdge ep = view.getEdgeRealizer(edge);
					if (ep.getLabelCount() > 0) {
						for (int i = 0, t = ep.getLabelCount(); i < t; i++) {
							TextComponent l = ep.getLabel(i);
							if (isSectionSelected(view, l))
								return true;
						}

					}
				}
				if (check3) {
					AbstractEdge ep = view.getEdgeRealizer(edge);
					if (ep.getBendCount() > 0) {
						BendIterator it = ep.getBends();
						while (it.valid()) {
							// Bends count as selected through isGroupExpanded, which reads the
							// bend's own flag.
							if (isGroupExpanded(view, it.current()))
								return true;
							it.next();
						}
					}
				}
				ec.next();
			} while (true);
		}
		return false;
	}

	/**
	 * The selection branch runs unless creation is on, the node can be reconnected, and the press
	 * lies inside it away from the border; in that case only ensureNodeSelected runs, which may
	 * create a new node. -10 sets bits 2, 4, 16, 32 and 64 but not 1 or 8, so adding a node is
	 * refused while edges, labels or handles are selected, unless moving is on.
	 */
	protected void handleNodePress(GraphView view, Node2 node, boolean wasSelected, double x, double y, boolean select) {
		if (!isCreateEnabled() || !isNodeFree(view, node) || isInNodeBorder(view, node, x, y, isAllowLabelHit())) {
			reselectCandidates();
			if (select) {
				if (wasSelected)
					setNodeSelected(view, node, false);
				else if (isMoving() || !hasSelection(view, -10))
					setNodeSelected(view, node, true);
				view.updateInteractions();
				return;
			}
			// The non-select path also calls ensureNodeSelected, so creation can happen after the
			// selection rules apply.
			ensureNodeSelected(node);
			if (!wasSelected) {
				resetSelection(view);
				setNodeSelected(view, node, true);
				view.updateInteractions();
			}
		} else {
			ensureNodeSelected(node);
		}
	}

	/**
	 * The cursor is advanced once before the loop, so all but the first element are deselected;
	 * for a cursor over A, B, C, A keeps its state while B and C are deselected. A null or empty
	 * cursor does nothing.
	 */
	protected void reselectGroup(ObjectCursor bc) {
		if (bc != null && bc.valid()) {
			GraphView view = getViewModel();
			for (bc.next(); bc.valid(); bc.next())
				setItemSelected(view, bc.current(), false);

			view.updateInteractions();
		}
	}

	/**
	 * Nodes that cannot be reconnected never report a border hit. When wasSelected is true
	 * (callers pass isAllowLabelHit or isToggleMode), a hit on the node's first label counts as
	 * border. Otherwise a point counts when it lies within handleSize of any side or outside the
	 * bounds: for x from 0 to 100 and size 10, x 5 or 95 is border and x 50 is not.
	 */
	protected boolean isInNodeBorder(GraphView view, Node2 node, double x, double y, boolean wasSelected) {
		if (isNodeFree(view, node)) {
			NodeRealizer np = view.getRealizer(node);
			if (wasSelected) {
				ObjectCursor bc = createDefaultHit(x, y).getBends();
				do {
					if (!bc.valid())
						break;
					Label label = (Label) bc.current();
					if (label.getOwnerLayer() == node && np.getLabel(0) == label)
						return true;
					bc.next();
				} while (true);
			}
			int b = getHandleSize();
			return x < np.getX() + b || x > np.getX() + np.getWidth() - b || y < np.getY() + b
					|| y > np.getY() + np.getHeight() - b;
		} else {
			return false;
		}
	}

	/**
	 * True only when the view has an EdgeReconnector that accepts the node; without one, node
	 * creation on press and the border test are off.
	 */
	private boolean isNodeFree(GraphView view, Node2 node) {
		EdgeReconnector r = EdgeReconnector.forView(view);
		return r != null && r.canReconnect(node);
	}

	/**
	 * With select, a selected bend is deselected. Otherwise, when edges are selected and moving is
	 * off, the owning edge's selection is toggled instead, and the bend itself is added only if
	 * moving is on or nothing is selected.
	 */
	protected void handleGroupPress(GraphView view, Bend group, boolean wasSelected, double x, double y, boolean select) {
		reselectCandidates();
		if (select) {
			if (wasSelected)
				setGroupSelected(view, group, false);
			else if (!isMoving() && view.getSelectedEdges().valid())
				setEdgeSelected(view, group.getEdge(), !isEdgeSelected(view, group.getEdge()));
			else if (isMoving() || !view.getSelectedItems().valid())
				setGroupSelected(view, group, true);
			view.updateInteractions();
			return;
		}
		if (!wasSelected) {
			resetSelection(view);
			setGroupSelected(view, group, true);
			view.updateInteractions();
		}
	}

	/**
	 * With select, when moving is off and hasSelection(view, 73) finds selected nodes, bends or
	 * handles (73 = 1 + 8 + 64), the click toggles the edge's bends instead of selecting the edge.
	 */
	protected void handleEdgePress(GraphView view, Edge edge, boolean wasSelected, double x, double y, boolean select) {
		reselectCandidates();
		if (select) {
			if (wasSelected)
				setEdgeSelected(view, edge, false);
			else if (!isMoving() && hasSelection(view, 73)) {
				AbstractEdge ep = view.getEdgeRealizer(edge);
				if (ep.getBendCount() > 0) {
					// Example: an edge with 3 bends of which 2 are selected gives count 2, which
					// differs from 3, so the loop below selects all three.
					int count = 0;
					BendIterator bci;
					for (bci = ep.getBends(); bci.valid(); bci.next())
						if (isGroupExpanded(view, bci.current()))
							count++;

					// toggles the bends: all selected ones get deselected, otherwise all get selected
					if (count == ep.getBendCount())
						for (bci = ep.getBends(); bci.valid(); bci.next())
							setGroupSelected(view, bci.current(), false);
					else
						for (bci = ep.getBends(); bci.valid(); bci.next())
							setGroupSelected(view, bci.current(), true);

				}
			} else if (isMoving() || !view.getSelectedItems().valid()) {
				setEdgeSelected(view, edge, true);
			}
			view.updateInteractions();
			return;
		}
		if (!wasSelected) {
			resetSelection(view);
			setEdgeSelected(view, edge, true);
			view.updateInteractions();
		}
	}

	/**
	 * Acts only on a plain click without snap cycling. When hasSelectedNodes is false the
	 * selection is cleared and nothing is created; otherwise, if moving is enabled, a node is
	 * created at the point with suppression on, and the hook runs when creation succeeded.
	 */
	protected void handleBackgroundPress(GraphView view, double x, double y, boolean select) {
		if (!select && (!isSnapEnabled() || !isModifierDown())) {
			if (!hasSelectedNodes(view)) {
				resetSelection(view);
				view.updateInteractions();
				return;
			}
			if (isMoveEnabled()) {
				setSuppressed(true);
				Node2 node = createNode(view, x, y);
				if (node != null) {
					view.updateInteractions();
					onNodeCreated(node);
				}
				setSuppressed(false);
			}
		}
	}

	/**
	 * While a child tool is active the state is set to STATE_NONE before the superclass handles
	 * the press, so the dispatches ignore this gesture unless updateHit runs again.
	 */
	public void mousePressed(MouseEvent e) {
		if (getChild() != null)
			clickState = STATE_NONE;
		super.mousePressed(e);
	}

	/**
	 * The first call after a press sees select true and each later call until the next press sees
	 * false, because this method sets dragging. findCell runs again at the current point, but its
	 * result is unused; dispatch uses the clickState and hitInfo from the press.
	 */
	public void onRelease(double x, double y) {
		GraphView view = getViewModel();
		findCell(x, y);
		boolean select = !dragging;
		dragging = true;
		switch (clickState) {
		case STATE_IDLE: // '\0'
			handleBackgroundClick(view, x, y, select);
			break;

		case STATE_NODE: // '\001'
			handleNodeRelease(view, hitInfo.getNode(), false, x, y, select);
			break;

		case STATE_NODE_SELECTED: // '\002'
			handleNodeRelease(view, hitInfo.getNode(), true, x, y, select);
			break;

		case STATE_GROUP: // '\003'
			handleGroupRelease(view, hitInfo.getGroup(), false, x, y, select);
			break;

		case STATE_GROUP_SELECTED: // '\004'
			handleGroupRelease(view, hitInfo.getGroup(), true, x, y, select);
			break;

		case STATE_EDGE: // '\005'
			handleEdgeRelease(view, hitInfo.getEdge(), false, x, y, select);
			break;

		case STATE_EDGE_SELECTED: // '\006'
			handleEdgeRelease(view, hitInfo.getEdge(), true, x, y, select);
			break;

		case STATE_LABEL: // '\007'
			handlePortRelease(view, hitInfo.getLabel(), false, x, y, select);
			break;

		case STATE_EDGE_LABEL: // '\b'
			handleLabelRelease(view, hitInfo.getEdgeLabel(), false, x, y, select);
			break;

		case STATE_LABEL_SELECTED: // '\t'
			handlePortRelease(view, hitInfo.getLabel(), true, x, y, select);
			break;

		case STATE_EDGE_LABEL_SELECTED: // '\n'
			handleLabelRelease(view, hitInfo.getEdgeLabel(), true, x, y, select);
			break;

		case STATE_SECTION: // '\013'
			handleBackgroundRelease(view, x, y, select);
			break;

		case STATE_PORT: // '\f'
			handleHandleRelease(view, hitInfo.getPort(), x, y, select);
			break;

		case STATE_HANDLE: // '\r'
			handleBendRelease(view, hitInfo.getHandle(), false, x, y, select);
			break;

		case STATE_HANDLE_SELECTED: // '\016'
			handleBendRelease(view, hitInfo.getHandle(), true, x, y, select);
			break;
		}
	}

	/**
	 * For an already selected bend, only the first call delegates to the node tool, and only when
	 * hasSelectedNodes is false and selection is enabled. For an unselected bend with moving on,
	 * beginEditing and endEditing drop selected nodes and labels but keep other items; otherwise
	 * everything is cleared before the bend is selected and the node tool takes over.
	 */
	protected void handleGroupRelease(GraphView view, Bend group, boolean wasSelected, double x, double y, boolean selected) {
		if (wasSelected) {
			if (!selected)
				return;
			InteractionTool mode = getNodeMode();
			if (hasSelectedNodes(view) || !isSelectEnabled() || mode == null)
				return;
			delegateTo(mode, pressEvent, dragEvent);
			return;
		}
		if (selected) {
			if (isMoving()) {
				beginEditing(view);
				endEditing(view);
			} else {
				resetSelection(view);
			}
			setGroupSelected(view, group, true);
			InteractionTool mode = getNodeMode();
			if (isSelectEnabled() && mode != null)
				delegateTo(mode, pressEvent, dragEvent);
		}
	}

	/**
	 * Edges accepted by isAcceptedHit go to the root tool, an OrthogonalEdgeRouter by default.
	 * Otherwise, with bends enabled, the edge becomes the only selection, and a bend found at the
	 * press point is selected, reported to onGroupHit and handed to the node tool.
	 */
	protected void handleEdgeRelease(GraphView view, Edge edge, boolean wasSelected, double x, double y, boolean selected) {
		if (selected && edge != null && isAcceptedHit(edge) && isSelectEnabled()) {
			delegateTo(getRootMode(), pressEvent, dragEvent);
		} else if (selected && isBendEnabled()) {
			resetSelection(view);
			view.updateInteractions();
			view.selectEdges((new EdgeList(edge)).toCursor());
			Bend group = findGroupAt(view, edge, pressX3, pressY3);
			if (group != null) {
				setGroupSelected(view, group, true);
				onGroupHit(view, edge, group, pressX3, pressY3);
				if (isSelectEnabled())
					delegateTo(getNodeMode(), pressEvent, dragEvent);
			}
		}
	}

	/**
	 * Reached for STATE_SECTION; the drag goes to the label tool, a LabelMode by default.
	 */
	protected void handleBackgroundRelease(GraphView view, double x, double y, boolean select) {
		InteractionTool m = getLabelMode();
		if (m != null)
			delegateTo(m, pressEvent, dragEvent);
	}

	/**
	 * Node labels and edge labels both go to the group tool, a GroupMode by default, on the first
	 * call when port handling is enabled.
	 */
	protected void handleLabelRelease(GraphView view, EdgeLabel label, boolean wasSelected, double x, double y,
			boolean selected) {
		InteractionTool m = getGroupMode();
		if (selected && isPortEnabled() && m != null)
			delegateTo(m, pressEvent, dragEvent);
	}

	protected void handlePortRelease(GraphView view, Label label, boolean wasSelected, double x, double y, boolean selected) {
		InteractionTool m = getGroupMode();
		if (selected && isPortEnabled() && m != null)
			delegateTo(m, pressEvent, dragEvent);
	}

	/**
	 * For a selected node, the node tool takes over on the first call when hasSelectedNodes is
	 * false. For an unselected node, isDraggingNode picks the path: false sends the gesture to the
	 * port tool, true to the bend tool when labels are enabled. Failing both, the node becomes the
	 * only selection and the node tool takes over.
	 */
	protected void handleNodeRelease(GraphView view, Node2 node, boolean wasSelected, double x, double y, boolean selected) {
		if (wasSelected) {
			if (!selected)
				return;
			InteractionTool mode = getNodeMode();
			if (hasSelectedNodes(view) || !isSelectEnabled() || mode == null)
				return;
			delegateTo(mode, pressEvent, dragEvent);
			return;
		}
		InteractionTool m = getPortMode();
		if (!isDraggingNode(pressEvent, dragEvent) && m != null) {
			delegateTo(m, pressEvent, dragEvent);
			return;
		}
		m = getBendMode();
		if (isLabelEnabled() && m != null) {
			delegateTo(m, pressEvent, dragEvent);
			return;
		}
		if (!isLabelEnabled() && selected) {
			m = getNodeMode();
			if (isSelectEnabled() && m != null) {
				resetSelection(view);
				setNodeSelected(view, node, true);
				delegateTo(m, pressEvent, dragEvent);
			}
		}
	}

	/**
	 * Mirrors handleNodeRelease for node handles, but uses the edge-label tool (a RootMode2 by
	 * default) where the node path uses the node tool, and skips the selection-enabled check.
	 */
	protected void handleBendRelease(GraphView view, NodePort bend, boolean wasSelected, double x, double y, boolean select) {
		if (wasSelected) {
			if (!select)
				return;
			InteractionTool mode = getEdgeLabelMode();
			if (mode == null)
				return;
			delegateTo(mode, pressEvent, dragEvent);
			return;
		}
		InteractionTool m = getPortMode();
		if (!isDraggingNode(pressEvent, dragEvent) && m != null) {
			delegateTo(m, pressEvent, dragEvent);
			return;
		}
		m = getBendMode();
		if (isLabelEnabled() && m != null) {
			delegateTo(m, pressEvent, dragEvent);
			return;
		}
		if (!isLabelEnabled() && select) {
			m = getEdgeLabelMode();
			if (m != null) {
				resetSelection(view);
				setBendSelected(view, bend, true);
				delegateTo(m, pressEvent, dragEvent);
			}
		}
	}

	/**
	 * A drag that starts on empty space goes to the port tool, a PortMode by default, on every
	 * call, not only the first.
	 */
	protected void handleBackgroundClick(GraphView view, double x, double y, boolean select) {
		InteractionTool m = getPortMode();
		if (m != null)
			delegateTo(m, pressEvent, dragEvent);
	}

	/**
	 * Port drags go to the handle tool, an EdgeCreationMode by default, on every call while
	 * handles are enabled.
	 */
	protected void handleHandleRelease(GraphView view, Port port, double x, double y, boolean select) {
		InteractionTool m = getHandleMode();
		if (isHandleEnabled() && m != null)
			delegateTo(m, pressEvent, dragEvent);
	}

	/**
	 * Each item kind is selected or tested through one of the methods below, so overriding them
	 * redirects selection; handles and bends keep their own flag while nodes, edges and labels go
	 * through the view.
	 */
	protected void setBendSelected(GraphView view, NodePort bend, boolean selected) {
		bend.setSelected(selected);
	}

	protected void setNodeSelected(GraphView view, Node2 node, boolean selected) {
		if (selected)
			SelectionTool.select(view, node);
		else
			SelectionTool.deselect(view, node);
	}

	protected void setSectionSelected(GraphView view, TextComponent section, boolean selected) {
		view.setLabelSelected(section, selected);
	}

	protected void setEdgeSelected(GraphView view, Edge edge, boolean selected) {
		view.setEdgeSelected(edge, selected);
	}

	protected void setGroupSelected(GraphView view, Bend group, boolean selected) {
		group.setSelected(selected);
	}

	/**
	 * Dispatches by type to the setters above; objects of other types are ignored.
	 */
	private void setItemSelected(GraphView view, Object item, boolean selected) {
		if (item instanceof Node2)
			setNodeSelected(view, (Node2) item, selected);
		else if (item instanceof Edge)
			setEdgeSelected(view, (Edge) item, selected);
		else if (item instanceof Bend)
			setGroupSelected(view, (Bend) item, selected);
		else if (item instanceof TextComponent)
			setSectionSelected(view, (TextComponent) item, selected);
		else if (item instanceof NodePort)
			setBendSelected(view, (NodePort) item, selected);
	}

	/**
	 * Used with endEditing by handleGroupRelease to drop selected nodes and labels while edges and
	 * bends stay selected.
	 */
	protected void beginEditing(GraphView view) {
		view.unselectNodes();
	}

	protected void endEditing(GraphView view) {
		view.unselectLabels();
	}

	protected void resetSelection(GraphView view) {
		view.unselectAll();
	}

	/**
	 * Returns view.canRemove(); the press and release handlers use this result as their test for
	 * an existing selection.
	 */
	protected boolean hasSelectedNodes(GraphView view) {
		return view.canRemove();
	}

	protected boolean isGroupExpanded(GraphView view, Bend group) {
		return group.isSelected();
	}

	protected boolean isEdgeSelected(GraphView view, Edge edge) {
		return view.isEdgeSelected(edge);
	}

	protected boolean isSectionSelected(GraphView view, TextComponent section) {
		return view.isLabelSelected(section);
	}

	protected boolean isNodeSelected(GraphView view, Node2 node) {
		return view.isNodeSelected(node);
	}

	protected boolean isLabelSelected(GraphView view, NodePort bend) {
		return bend.isSelected();
	}

	/**
	 * Reports whether the item is currently selected, using the same per-kind tests; refineHit
	 * relies on that.
	 */
	private boolean isHitSelectable(GraphView view, Object item) {
		if (item instanceof Node2)
			return isNodeSelected(view, (Node2) item);
		if (item instanceof Edge)
			return isEdgeSelected(view, (Edge) item);
		if (item instanceof Bend)
			return isGroupExpanded(view, (Bend) item);
		if (item instanceof TextComponent)
			return isSectionSelected(view, (TextComponent) item);
		if (item instanceof NodePort)
			return isLabelSelected(view, (NodePort) item);
		else
			return false;
	}

	/**
	 * A handler supplied by other code decides by its own answer; with none, or with this tool's
	 * marker, the labelEditing flag decides for every edge.
	 */
	protected boolean isAcceptedHit(Edge edge) {
		DataProvider routingHandler = findRoutingHandler(getViewModel());
		if (routingHandler != null && routingHandler != routingMarker)
			return routingHandler.getBool(edge);
		else
			return labelEditing;
	}

	/**
	 * Falls back to the paint context's view only when it is a different view, so a view never
	 * looks itself up twice.
	 */
	private static DataProvider findRoutingHandler(GraphView view) {
		DataProvider routingHandler = view.getDataProvider(ORTHOGONAL_ROUTING_DPKEY);
		if (routingHandler == null && view.getPaintContext() != null && view.getPaintContext().getView() != view)
			routingHandler = view.getPaintContext().getView().getDataProvider(ORTHOGONAL_ROUTING_DPKEY);
		return routingHandler;
	}

	protected Bend findGroupAt(GraphView view, Edge edge, double x, double y) {
		return view.getEdgeRealizer(edge).getBendAt(x, y);
	}

	protected Node2 createNode(GraphView view, double x, double y) {
		return createNodeIn(view, x, y, null);
	}

	/**
	 * The node is created at the snapped point and labeled. With a base node and a reconnector,
	 * the base's bounds model has auto layout off during the reconnect; listeners are told the
	 * base changed before that.
	 */
	protected Node2 createNodeIn(GraphView view, double x, double y, Node2 base) {
		Node2 node = view.createNodeAt(snapX(x), snapY(y));
		labelNewNode(view, node);
		if (base != null) {
			EdgeReconnector er = EdgeReconnector.forView(view);
			if (er != null) {
				Bounds bm = view.getRealizer(base).getBoundsModel();
				boolean restoreFlag = bm != null && bm.isAutoLayout();
				if (restoreFlag) {
					view.fireNodesChanged((new NodeList(base)).toCursor());
					bm.setAutoLayout(false);
				}
				// The finally block restores auto layout even when reconnecting throws.
				try {
					er.reconnect(node, base);
				} finally {
					if (restoreFlag)
						bm.setAutoLayout(true);
				}
			}
		}
		view.updateInteractions();
		return node;
	}

	/**
	 * With resizing enabled, a node whose realizer has a label with empty text gets the view's
	 * next node id as its text.
	 */
	protected void labelNewNode(GraphView view, Node2 node) {
		if (isResizeEnabled() && view.getRealizer(node).getLabelCount() > 0 && "".equals(view.getNodeLabel(node)))
			view.setNodeLabel(node, Integer.toString(view.getNextNodeId()));
	}

	/**
	 * With hover on, a right press only clears the pending flag so that release can tell a click
	 * from a drag. Otherwise reconnection decides: the tooltip tool, a PanTool by default, takes
	 * the press when reconnection is enabled, and the hover tool when it is not.
	 */
	public void onRightPress(double x, double y) {
		if (isHoverEnabled()) {
			hoverPending = false;
			return;
		}
		if (isReconnectEnabled()) {
			InteractionTool m = getTooltipMode();
			if (m == null)
				return;
			delegateTo(m, pressEvent, null);
			return;
		}
		InteractionTool m = getHoverMode();
		if (m != null)
			delegateTo(m, pressEvent, null);
	}

	/**
	 * Only with hover on: the drag goes to the tooltip tool, and the pending flag makes the
	 * following release do nothing.
	 */
	public void onRightDragged(double x, double y) {
		if (isHoverEnabled()) {
			InteractionTool m = getTooltipMode();
			if (m != null) {
				hoverPending = true;
				delegateTo(m, pressEvent, dragEvent);
			}
		}
	}

	/**
	 * A release after a delegated drag is swallowed; a right click without a drag goes to the
	 * hover tool with the press and release events.
	 */
	public void onRightRelease(double x, double y) {
		if (isHoverEnabled()) {
			if (hoverPending) {
				hoverPending = false;
				return;
			}
			InteractionTool m = getHoverMode();
			if (m != null)
				forwardTo(m, pressEvent, null, releaseEvent);
		}
	}

	/**
	 * Cursor and tooltip are chosen in a fixed order, and the first match returns. The order is a
	 * marquee handle, then tooltip text, a move cursor over a selected node, a hand over an edge,
	 * and a resize cursor over a selected node. After those come the edit cursor over a port, and
	 * otherwise this tool's cursor.
	 */
	public void onMove(double x, double y) {
		GraphView view = getViewModel();
		HitInfo hit = findCell(x, y);
		NodeCursor ec = view.getSelectedNodes();
		MarqueeMode mrq = getMarqueeMode();
		HitInfo2 ctx;
		// A marquee handle under the pointer takes over: its handle is removed, tooltip and cursor
		// reset, and the move is forwarded to the marquee tool.
		if (isMarqueeEnabled() && mrq != null && (ctx = mrq.findHandleAt(activeView, x, y, hit)) != null) {
			mrq.removeHandle(ctx);
			activeView.setToolTipText(null);
			activeView.setCursorAll(getCursor());
			forwardTo(mrq, null, null, null);
			mrq.mouseMoved(moveEvent);
			return;
		}
		// Node tooltips follow the label-tooltip switch and edge tooltips the node-tooltip switch;
		// empty text becomes null so no empty tip shows.
		if (isNodeTooltips() || isLabelTooltips()) {
			String tip = null;
			if (hit.getNode() != null) {
				if (isLabelTooltips())
					tip = getNodeTooltip(hit.getNode());
			} else if (hit.getEdge() != null) {
				if (isNodeTooltips())
					tip = getEdgeTooltip(hit.getEdge());
			}
			if (tip != null && tip.length() < 1)
				tip = null;
			activeView.setToolTipText(tip);
		}
		if (isSelectEnabled()) {
			do {
				if (!ec.valid())
					break;
				NodeRealizer node = view.getRealizer(ec.node());
				if (node.containsPoint(x, y)) {
					activeView.setCursorAll(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					return;
				}
				ec.next();
			} while (true);
		}
		boolean move = isBendEnabled();
		if (move && hit.getEdge() != null) {
			activeView.setCursorAll(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return;
		}
		if (isNodeHoverEnabled()) {
			// The first loop has already consumed the cursor, so it is rewound before the resize
			// check; a hit position other than 8 picks the cursor from LabelMode.
			for (ec.rewind(); ec.valid(); ec.next()) {
				NodeRealizer node = view.getRealizer((Node2) ec.current());
				int pos = node.getHitPosition(x, y);
				if (pos != 8) {
					activeView.setCursorAll(LabelMode.getCursorFor(node.getHitPosition(x, y)));
					return;
				}
			}

		}
		if (isHandleEnabled() && hit.getPort() != null && getHandleMode() instanceof EdgeCreationMode) {
			activeView.setCursorAll(((EdgeCreationMode) getHandleMode()).getEditCursor());
			return;
		} else {
			activeView.setCursorAll(getCursor());
			return;
		}
	}

	/**
	 * A double click on a node opens the drag tool's editing, unless that tool is missing or
	 * already active.
	 */
	public void onClick(double x, double y) {
		InteractionTool mode = getDragMode();
		if (isClickEnabled() && mode != null && !mode.isActive()) {
			Node2 node = findCell(x, y).getNode();
			if (node != null && isDoubleClick(node, pressEvent, releaseEvent, clickEvent))
				handleEditRequest(node, clickEvent);
		}
	}

	/**
	 * Entering the view clears the state so a stale press classification is not dispatched.
	 */
	public void mouseEntered(java.awt.event.MouseEvent e) {
		clickState = STATE_NONE;
		super.mouseEntered(e);
	}

	/**
	 * The marquee tool takes control only when it actually removed the handle; the result says
	 * whether it did.
	 */
	public boolean removeHandle(HitInfo2 ctx) {
		MarqueeMode mrq = getMarqueeMode();
		if (ctx != null && isMarqueeEnabled() && mrq != null) {
			boolean flag = mrq.removeHandle(ctx);
			if (flag)
				delegateTo(mrq, null, null);
			return flag;
		} else {
			return false;
		}
	}

	// Determines the click state from the element under the press position.
	private void updateHit(double x, double y) {
		// While snapping with the modifier held, a repeated press on the same candidate cycles to
		// its next item instead of taking the fresh hit; see isHitValid.
		if (isSnapEnabled() && isModifierDown()) {
			HitInfo hit = pickAt(x, y);
			if (isHitValid(hit)) {
				snapCandidate = hit;
			} else {
				snapCandidate = snapCandidate.cycle(getViewModel(), x, y);
			}
			setCurrentCell(snapCandidate);
			hitInfo = snapCandidate;
		} else {
			hitInfo = findCell(x, y);
		}
		// Each press clears the drag flag and records the press point used by handleEdgeRelease.
		dragging = false;
		pressX3 = x;
		pressY3 = y;
		GraphView view = getViewModel();
		// A hoverable node with a hit position other than 8 at the point wins over whatever item
		// was hit.
		if (isNodeHoverEnabled()) {
			for (NodeCursor nc = view.getNodeCursor(); nc.valid(); nc.next()) {
				NodeRealizer np = view.getRealizer(nc.node());
				if (np.isHoverable() && np.getHitPosition(x, y) != 8) {
					clickState = STATE_SECTION;
					return;
				}
			}

		}
		// Types are tested in this order and the first match wins, so an item of several types
		// takes the earliest state; anything else, or no hit, gives STATE_IDLE.
		boolean bhit = hitInfo.hasItem();
		if (bhit) {
			Object item = hitInfo.getObject();
			if (item instanceof Port) {
				clickState = STATE_PORT;
			} else if (item instanceof Node2) {
				hitNode = (Node2) item;
				if (isNodeSelected(view, hitNode))
					clickState = STATE_NODE_SELECTED;
				else
					clickState = STATE_NODE;
			} else if (item instanceof NodePort) {
				hitNode = ((NodePort) item).getOwner().getNode();
				if (isLabelSelected(view, (NodePort) item))
					clickState = STATE_HANDLE_SELECTED;
				else
					clickState = STATE_HANDLE;
			} else if (item instanceof Bend) {
				if (isGroupExpanded(view, (Bend) item))
					clickState = STATE_GROUP_SELECTED;
				else
					clickState = STATE_GROUP;
			} else if (item instanceof Edge) {
				if (isEdgeSelected(view, (Edge) item))
					clickState = STATE_EDGE_SELECTED;
				else
					clickState = STATE_EDGE;
			} else if (item instanceof Label) {
				if (isSectionSelected(view, (Label) item))
					clickState = STATE_LABEL_SELECTED;
				else
					clickState = STATE_LABEL;
			} else if (item instanceof EdgeLabel) {
				if (isSectionSelected(view, (EdgeLabel) item))
					clickState = STATE_EDGE_LABEL_SELECTED;
				else
					clickState = STATE_EDGE_LABEL;
			} else {
				clickState = STATE_IDLE;
			}
		} else {
			clickState = STATE_IDLE;
		}
	}

	/**
	 * True means take the fresh hit: when nothing is being cycled, the hit differs from the
	 * candidate, the candidate's main item is unselected, or any later item in it is already
	 * selected. False makes updateHit cycle the candidate.
	 */
	private boolean isHitValid(HitInfo hit) {
		if (snapCandidate == null || !hit.matches(snapCandidate))
			return true;
		if (snapCandidate.hasItem()) {
			if (!SelectionTool.isSelected(getViewModel(), snapCandidate.getObject())) {
				return true;
			} else {
				ObjectCursor bc = snapCandidate.getObjects();
				for (bc.next(); bc.valid(); bc.next()) {
					Object item = bc.current();
					if (SelectionTool.isSelected(getViewModel(), item))
						return true;
				}

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * False when no press has been recorded; otherwise true if the press modifiers share any bit
	 * with getHitMask().
	 */
	protected boolean isModifierDown() {
		return pressEvent != null && (pressEvent.getModifiers() & getHitMask()) != 0;
	}

	/**
	 * By default all kinds are hit (-1), with bits 16 and 32 cleared when orthogonal is off. With
	 * the selection modifier pressed and moving off, the test is limited to kinds that already
	 * have a selection, if any do. Either result then goes through refineHit.
	 */
	protected HitInfo pickAt(double x, double y) {
		int tempHit = getHitMaskFor(getViewModel());
		int hitMask = -1;
		if (!isMoving() && isSelectionModifierPressed(pressEvent) && tempHit != 0) {
			hitMask = tempHit;
			return refineHit(activeView.getEditor2().hitTest(x, y, hitMask, false), x, y);
		}
		if (!isOrthogonal())
			hitMask ^= 0x30;
		return refineHit(activeView.getEditor2().hitTest(x, y, hitMask, false), x, y);
	}

	/**
	 * Example: with only an edge selected, the tests for 9 (nodes or bends), 48 and 64 fail and
	 * the test for 2 passes, so the mask is 2; with a node and a bend selected it is 9.
	 */
	private int getHitMaskFor(GraphView view) {
		int mask = 0;
		if (hasSelection(view, 9))
			mask |= 9;
		if (hasSelection(view, 2))
			mask |= 2;
		if (hasSelection(view, 48))
			mask |= 0x30;
		if (hasSelection(view, 64))
			mask |= MASK_64;
		return mask;
	}

	// When exactly one of the hit items is selected, cycles the hit past that item.
	private HitInfo refineHit(HitInfo ctx, double x, double y) {
		// Single hits pass through. When several hit items are selected, the hit is returned
		// unchanged. When exactly one is, for items A, B, C with only B selected, the hit cycles
		// until B is current and then once more, landing on the item after B. With none selected
		// it is also unchanged.
		if (!ctx.isMultiple())
			return ctx;
		GraphView view = getViewModel();
		Set<Object> items = new HashSet<Object>();
		ObjectCursor bc = ctx.getObjects();
		boolean flag;
		do {
			if (!bc.valid())
				break;
			Object item = bc.current();
			flag = isHitSelectable(getViewModel(), item);
			if (flag) {
				items.add(item);
				if (items.size() > 1)
					return ctx;
			}
			bc.next();
		} while (true);
		if (items.size() == 1) {
			Object item = items.iterator().next();
			do {
				if (ctx.getObject() == item)
					break;
				ctx = ctx.cycle(view, x, y);
			} while (true);
			ctx = ctx.cycle(view, x, y);
		}
		return ctx;
	}

	/**
	 * Both tooltip methods return the first label's text, or null when there is no label.
	 */
	protected String getNodeTooltip(Node2 node) {
		GraphView v = getViewModel();
		NodeRealizer renderer = v.getRealizer(node);
		if (renderer.getLabelCount() > 0)
			return renderer.getLabel(0).getText();
		else
			return null;
	}

	protected String getEdgeTooltip(Edge edge) {
		GraphView v = getViewModel();
		AbstractEdge renderer = v.getEdgeRealizer(edge);
		if (renderer.getLabelCount() > 0)
			return renderer.getLabel(0).getText();
		else
			return null;
	}

	protected void onNodeCreated(Node2 node) {
	}

	protected void onGroupHit(GraphView view, Edge edge, Bend group, double x, double y) {
	}

	/**
	 * Only nodes that can be reconnected may get a new node on press.
	 */
	protected void ensureNodeSelected(Node2 node) {
		if (isNodeFree(getViewModel(), node))
			createNodeOnPress(node);
	}

	/**
	 * Needs moving and creation both on, and acts only for an unselected node. The point comes
	 * from the release event, else the click event, else the realizer's center. A point inside the
	 * node away from its border creates a reconnected node when hasSelectedNodes is true, and
	 * otherwise clears the selection.
	 */
	protected void createNodeOnPress(Node2 node) {
		if (!isMoveEnabled() || !isCreateEnabled())
			return;
		GraphView view = getViewModel();
		if (!isNodeSelected(view, node)) {
			double x;
			double y;
			if (releaseEvent != null) {
				x = toViewX(releaseEvent.getX());
				y = toViewY(releaseEvent.getY());
			} else if (clickEvent != null) {
				x = toViewX(clickEvent.getX());
				y = toViewY(clickEvent.getY());
			} else {
				NodeRealizer np = view.getRealizer(node);
				x = np.getCenter();
				y = np.getCenter();
			}
			if (!isInNodeBorder(view, node, x, y, isAllowLabelHit())) {
				if (hasSelectedNodes(view)) {
					setSuppressed(true);
					Node2 newnode = createNodeIn(view, x, y, node);
					if (newnode != null) {
						view.updateInteractions();
						onNodeCreated(newnode);
					}
					setSuppressed(false);
					return;
				}
				resetSelection(view);
				view.updateInteractions();
			}
		}
	}

	public InteractionTool getTooltipMode() {
		return tooltipMode;
	}

	public InteractionTool getGroupMode() {
		return groupMode;
	}

	public void setTooltipMode(InteractionTool newMode) {
		tooltipMode = newMode;
	}

	public void setGroupMode(InteractionTool newMode) {
		groupMode = newMode;
	}

	public InteractionTool getHandleMode() {
		return handleMode;
	}

	public void setHandleMode(InteractionTool newMode) {
		handleMode = newMode;
	}

	public InteractionTool getLabelMode() {
		return labelMode;
	}

	public void setLabelMode(InteractionTool newMode) {
		labelMode = newMode;
	}

	public InteractionTool getEdgeLabelMode() {
		return edgeLabelMode;
	}

	public void setEdgeLabelMode(InteractionTool newMode) {
		edgeLabelMode = newMode;
	}

	/**
	 * True for an unselected hit node that either cannot be reconnected or was pressed in its
	 * border, with toggleMode passed as the label flag; false when no node or no press is
	 * recorded.
	 */
	protected boolean isDraggingNode(MouseEvent press, MouseEvent drag) {
		if (hitNode != null && press != null) {
			GraphView view = getViewModel();
			return !isNodeSelected(view, hitNode) && (!isNodeFree(view, hitNode)
					|| isInNodeBorder(view, hitNode, toViewX(press.getX()), toViewY(press.getY()), isToggleMode()));
		}
		return false;
	}

	/**
	 * Only the click count is checked; the node and the other events are passed for overrides.
	 */
	protected boolean isDoubleClick(Node2 node, MouseEvent press, MouseEvent release, MouseEvent click) {
		return click.getClickCount() == 2;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * A NodeEditor takes control only when it can edit the node, and its editing is cancelled if
	 * starting fails. Any other drag tool simply takes control. The result says whether editing
	 * started.
	 */
	protected boolean handleEditRequest(Node2 node, EventObject event) {
		InteractionTool mode = getDragMode();
		if (isClickEnabled() && mode != null) {
			if (mode instanceof NodeEditor) {
				NodeEditor editor = (NodeEditor) mode;
				if (editor.canEdit(node)) {
					delegateTo(editor, null, null);
					if (!editor.startEditing(node, event)) {
						editor.cancelEditing();
						return false;
					}
					return true;
				}
				return false;
			}
			delegateTo(mode, null, null);
			return true;
		}
		return false;
	}

	public InteractionTool getRootMode() {
		if (rootMode == null)
			rootMode = createRootMode();
		return rootMode;
	}

	public void setRootMode(InteractionTool newMode) {
		rootMode = newMode;
	}

	protected InteractionTool createRootMode() {
		return new OrthogonalEdgeRouter();
	}

	/**
	 * Builds a hit at the point, used by isInNodeBorder to find labels there.
	 */
	protected HitInfo createDefaultHit(double x, double y) {
		return new HitInfo(activeView, x, y, false, 5);
	}

	public void setHandleSize(int value) {
		handleSize = value;
	}

	public int getHandleSize() {
		return handleSize;
	}

	public boolean isToggleMode() {
		return toggleMode;
	}

	public void setToggleMode(boolean value) {
		toggleMode = value;
	}

	public boolean isCreateEnabled() {
		return createEnabled;
	}

	public void setCreateEnabled(boolean value) {
		createEnabled = value;
	}

	public boolean isAllowLabelHit() {
		return allowLabelHit;
	}

	public void setAllowLabelHit(boolean value) {
		allowLabelHit = value;
	}

	/**
	 * Unlike isAcceptedHit, this also asks this tool's own marker, so with the marker installed it
	 * returns labelEditing for the edge.
	 */
	static boolean isRoutedHit(Edge hitEdge, GraphView view) {
		DataProvider routingHandler = findRoutingHandler(view);
		return routingHandler != null && routingHandler.getBool(hitEdge);
	}

}
