package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.Cursor;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Element2;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.GraphEvent;
import com.welneria.obf.graph.base.Iterator;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.diagram.layout.LayoutUtil;
import com.welneria.obf.graph.geom.Box2;
import com.welneria.obf.graph.geom.EdgePath;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Segment;
import com.welneria.obf.graph.util.DataFactory;
import com.welneria.obf.graph.util.Sorter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Interaction mode that creates edges interactively. A press on a node starts a
 * temporary edge that is drawn in an overlay and follows the mouse. A release on
 * empty space adds a bend, a release over another node creates the edge to it.
 * The cancel key (ESCAPE by default) aborts the creation.
 */
public class CreateEdgeMode extends InteractionTool {
    /**
     * The node pressed at the start of the current edge. It is never the overlay copy.
     */
    private Node2 sourceNode;
    private boolean edgeCreated;
    private boolean idle = true;
    /**
     * While true, the overlay edge runs from sourceDummy back to sourceDummy. On release, the real
     * edge then ends at sourceNode.
     */
    private boolean floatingSource; //stores whether the current edge has its origin at same node or port as its target
    private boolean bendsAllowed = true;
    private boolean allowSelfTarget = true;
    private boolean dragging = false; //true from mousePressed till mouseReleased, false otherwise
    private KeyListener keyListener;
    private Element2 nodeListener;
    private PropertyChangeListener graphChangeListener;
    private int cancelKeyCode = KeyEvent.VK_ESCAPE;
    private EdgeOverlayView overlay = new EdgeOverlayView(this);
    private Node2 targetDummy;
    private Node2 sourceDummy;
    private Edge edge;
    private boolean active3;
    /**
     * Once true it stays true until the next beginEdge. Until then, a release cancels the edge or
     * is ignored, and no real edge is created.
     */
    private boolean targetChanged; //true as soon as we left the creation node with the cursor
    private boolean cancelOnRelease = true;
    private boolean orthogonalRouting; //default: false - whether edges are created with orthogonal segments
    private double snapDistance; //default: 0 - the snap distance for deviation from the last bend point
    private boolean snapToNodes; //default: false - whether to snap to the centers of the visible nodes
    private int hitTolerance = 10;
    private boolean crossingCheck = true;
    /**
     * The list of nodes to be considered for snapping.
     */
    private List xSnapNodes;
    private List ySnapNodes;

    /**
     * Created lazily by getBendMode, so a subclass's createBendMode is honoured even when it is
     * called from the constructor chain.
     */
    private SnapController bendMode;
    /**
     * The snap pair that guides the next, not yet placed, bend. It is replaced whenever a bend is
     * added or removed, and also when horizontalFirst flips.
     */
    private SnapController.SnapPair pendingBendCommand;
    private boolean horizontalFirst;
    /**
     * Tracks the modifier state given by the last press or release. A key press that changes the
     * modifier replays the last mouse event.
     */
    private boolean fromSource;

    private boolean autoBend;
    private boolean routeSmoothing;

    private Node2 hoverNode;
    private boolean showFeedback;
    private boolean alignSegments;
    private boolean groupHitTest = true;
    private NodePort sourcePort;
    private NodePort targetPort;
    private NodePort hoverPort;
    /**
     * Creates a new CreateEdgeMode.
     */
    public CreateEdgeMode(EditorContext2 activeViewContext) {
        super(activeViewContext);
        dragging = false;
        // When the view swaps its graph, the graph listener is detached from the old graph and the
        // edge in progress is discarded. The overlay edge refers to nodes of that old graph.
        graphChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (nodeListener != null) {
                    if (evt.getOldValue() instanceof GraphView) {
                        ((GraphView) evt.getOldValue()).removeGraphListener(nodeListener);
                        nodeListener = null;
                    }
                }
                cancelEdge();
            }
        };
    }

    /**
     * The snap handler used to handle sticky behaviour of bends and shape anchors.
     * @return the snap handler
     */
    public SnapController getBendMode() {
        if (bendMode == null) {
            bendMode = createBendMode();
        }
        return bendMode;
    }

    /**
     * Sets the SnapHandler used for bend creation. The previous one is reset.
     * @param bendMode the new SnapHandler
     */
    public void setBendMode(SnapController bendMode) {
        if (this.bendMode != null) {
            this.bendMode.reset();
        }
        this.bendMode = bendMode;
    }

    /**
     * The factory method that creates the bend mode for creation of bends.
     */
    protected SnapController createBendMode() {
        // Segment snapping and pair tracking let the pending bend snap into line with the previous
        // bend.
        SnapController bm = new SnapController(activeView);
        bm.setTrackPairs(true);
        bm.setSnapToSegments(true);
        bm.setTertiaryGap(15);
        bm.setSecondaryGap(20);
        return bm;
    }

    /**
     * Creates a new CreateEdgeMode
     */
    public CreateEdgeMode() {
        this(null);
    }

    /**
     * Creation can start again only while idle is true. beginEdge ignores presses at any other
     * time.
     */
    public void onAttach() {
        idle = true;
    }

    /**
     * Returns whether the end of a new edge is aligned to existing edge segments
     * at the target node.
     */
    public boolean getAlignSegments() {
        return alignSegments;
    }

    /**
     * Sets whether the end of a new edge is aligned to existing edge segments
     * at the target node.
     */
    public void setAlignSegments(boolean alignSegments) {
        this.alignSegments = alignSegments;
    }

    /**
     * @return true if the group hit test is used by this mode. As default true.
     * @see #setGroupHitTest(boolean)
     */
    public boolean getGroupHitTest() {
        return groupHitTest;
    }

    /**
     * Sets whether the group hit test should be used by this mode. The group
     * hit test takes node ports and node labels into account.
     * The default value is true.
     */
    public void setGroupHitTest(boolean groupHitTest) {
        this.groupHitTest = groupHitTest;
    }

    /**
     * Returns true if visual feedback about the hovered target node or port is
     * displayed. Feedback is disabled by default.
     */
    public boolean getShowFeedback() {
        return showFeedback;
    }

    /**
     * Sets whether visual feedback about the hovered target node or port is
     * displayed.
     * @param showFeedback true to show feedback when hovering over nodes and ports.
     */
    public void setShowFeedback(boolean showFeedback) {
        this.showFeedback = showFeedback;
    }

    public boolean getRouteSmoothing() {
        return routeSmoothing;
    }

    public void setRouteSmoothing(boolean routeSmoothing) {
        this.routeSmoothing = routeSmoothing;
    }

    public boolean getAutoBend() {
        return autoBend;
    }

    public void setAutoBend(boolean autoBend) {
        this.autoBend = autoBend;
    }

    public double getSnapDistance() {
        return snapDistance;
    }

    public void setSnapDistance(double snapDistance) {
        this.snapDistance = snapDistance;
    }

    public boolean getSnapToNodes() {
        return snapToNodes;
    }

    public void setSnapToNodes(boolean snapToNodes) {
        this.snapToNodes = snapToNodes;
    }

    /**
     * If set to <code>false</code>, does only add one segment between the source
     * and the target node.
     */
    public void setBendsAllowed(boolean bendsAllowed) {
        this.bendsAllowed = bendsAllowed;
    }

    /**
     * Returns whether bendpoints can be drawn.
     */
    public boolean getBendsAllowed() {
        return bendsAllowed;
    }

    /**
     * The caller can determine whether self targetable nodes are allowed.
     * By default self loops are allowed.
     */
    public void setAllowSelfTarget(boolean v) {
        this.allowSelfTarget = v;
    }

    /**
     * The caller can query if self loops are allowed.
     * By default self loops are allowed.
     */
    public boolean getAllowSelfTarget() {
        return allowSelfTarget;
    }

    /**
     * Starts edge creation at the given location.
     */
    public void onLeftPress(double xPos, double yPos) {
        this.dragging = true;
        beginEdge(xPos, yPos, false);
    }

    public void onLeftPressAlt(double xPos, double yPos) {
        this.dragging = true;
        beginEdge(xPos, yPos, true);
    }

    /**
     * Counts the end segments of the edges attached to the given node that
     * point into the specified direction.
     * 
     * @param dir the direction code (0: up, 1: right, 2: down, 3: left)
     * @param r NodeRealizer that describes the node
     * @return the number of end segments in the given direction
     */
    static int countSegmentsInDirection(byte dir, NodeRealizer r) {
        // Walks every edge at the node, incoming and outgoing, and classifies the end segment that
        // touches the node.
        Iterator edges = r.getNode().getAllEdges();
        int num = 0;
        GraphView gv = r.getGraphView();
        while (edges.valid()) {
            Edge e = edges.current();
            AbstractEdge er = gv.getEdgeRealizer(e);
            Node2 n = r.getNode();

            EdgePath ep = gv.getEdgePath(e);
            double dX;
            double dY;
            // For an incoming edge, leading bends that lie inside the node are skipped. The first
            // segment that starts outside is used, and its direction is reversed (start minus end)
            // so that it points away from the node.
            if (e.getTarget() == n) {
                int idx = -1;
                while ((idx + 1) < er.bendCount() && r.containsPoint(er.getBend(idx + 1).getX(), er.getBend(idx + 1).getY())) {
                    idx++;
                }
                Segment s = ep.getSegment(idx + 1);
                dX = s.getStart().x - s.getEnd().x;
                dY = s.getStart().y - s.getEnd().y;
            } else {
                // For an outgoing edge, trailing bends inside the node are skipped from the end,
                // and the segment is taken in its forward direction.
                int idx = er.bendCount();
                while ((idx - 1) >= 0 && r.containsPoint(er.getBend(idx - 1).getX(), er.getBend(idx - 1).getY())) {
                    idx--;
                }
                Segment s = ep.getSegment(idx);
                dX = s.getEnd().x - s.getStart().x;
                dY = s.getEnd().y - s.getStart().y;
            }
            // Only axis-parallel segments get a direction. A tolerance of 1E-3 is allowed on the
            // minor axis. For example, dX=5 and dY=0.0005 yields 1 (right), while dX=5 and dY=2
            // stays -1 and is never counted.
            byte newDir = -1;
            if (Math.abs(dX) > Math.abs(dY)) {
                if (Math.abs(dY) < 1E-3) {
                    newDir = (byte) (dX > 0 ? 1 : 3);
                }
            } else if (Math.abs(dX) < 1E-3) {
                newDir = (byte) (dY > 0 ? 2 : 0);
            }
            if (dir == newDir) {
                num++;
            }


            edges.next();
        }
        return num;
    }

    /**
     * Starts a temporary edge at the node found at the given location.
     */
    void beginEdge(double x, double y, boolean fromSource) {
        // Recorded before the idle check, so a press during an active creation still updates the
        // modifier state.
        this.fromSource = fromSource;
        if (idle) {
            hoverNode = null;
            hoverPort = null;
            sourcePort = null;
            targetPort = null;

            GraphView view = getViewModel();
            // If no node is hit, nothing starts. The mode is cancelled, and no overlay or
            // listeners are installed.
            sourceNode = findTargetAt(x, y);
            if (sourceNode == null) {
                cancel();
                return;
            } else if (!canStartAt(sourceNode, x, y)) {
                onNoNode(sourceNode, x, y);
                return;
            }
            // Ports are resolved only when the group hit test is on and the node has ports. In
            // every other case, sourcePort stays null.
            if (isGroupNode(sourceNode)) {
                sourcePort = createPortSpec(sourceNode, x, y);
                if (!canStartWithPort(sourceNode, sourcePort, x, y)) {
                    onStartBlocked(sourceNode, sourcePort, x, y);
                    return;
                }
            } else {
                sourcePort = null;
            }

            if (keyListener == null) {
                keyListener = new KeyListener() {

                    private void handleKey(KeyEvent e) {
                        if (isActive()) {
                            // cond is true when the modifier state just changed relative to the
                            // last mouse event. The last event is then replayed with the new
                            // modifiers so the feedback updates without any mouse movement.
                            boolean match = (e.getModifiers() & getModifierMask()) != 0;
                            boolean cond = match != CreateEdgeMode.this.fromSource;
                            if (cond && moveEvent != null && dragEvent != null) {
                                // Replays the drag only if it is newer than the last move and no
                                // release came after it. Otherwise a release would be followed by
                                // a stale drag. The timestamp is bumped by 1 so the replay counts
                                // as the newest event.
                                if (moveEvent.getWhen() < dragEvent.getWhen()) {
                                    if (releaseEvent != null && releaseEvent.getWhen() >= dragEvent.getWhen()) {
                                        return;
                                    }
                                    mouseDragged(
                                            new MouseEvent(
                                                    dragEvent.getComponent(),
                                                    dragEvent.getID(),
                                                    dragEvent.getWhen() + 1,
                                                    e.getModifiersEx(),
                                                    dragEvent.getX(),
                                                    dragEvent.getY(),
                                                    0,
                                                    false));
                                    return;
                                }
                                // Replays the move only if no release happened after it.
                                if (releaseEvent == null || releaseEvent.getWhen() < moveEvent.getWhen()) {
                                    mouseMoved(
                                            new MouseEvent(
                                                    moveEvent.getComponent(),
                                                    moveEvent.getID(),
                                                    moveEvent.getWhen() + 1,
                                                    e.getModifiersEx(),
                                                    moveEvent.getX(),
                                                    moveEvent.getY(),
                                                    0,
                                                    false));
                                }
                            }
                        }
                    }

                    public void keyTyped(KeyEvent arg0) {
                    }

                    public void keyPressed(KeyEvent e) {
                        handleKey(e);
                    }

                    public void keyReleased(KeyEvent e) {
                        handleKey(e);

                        // Cancels only on key release and only outside a drag. A cancelKeyCode of
                        // 0 disables this.
                        if (!dragging && active3 && cancelKeyCode != 0 && e.getKeyCode() == cancelKeyCode) {
                            cancelEdge();
                        }
                        // Once creation has ended, the key listener removes itself, so the next
                        // beginEdge installs a fresh one.
                        if (!active3) {
                            activeView.removeKeyListener(this);
                            keyListener = null;
                        }
                    }
                };
                activeView.getCanvas().addKeyListener(keyListener);
            }
            if (nodeListener == null) {
                nodeListener = new Element2() {

                    public void onGraphChange(GraphEvent e) {
                        // Deleting the source node aborts creation, because the overlay edge
                        // refers to it.
                        if (e.getType() == 3 && e.getSubject().equals(sourceNode)) {
                            cancelEdge();
                        }
                    }
                };
                view.addGraphListener(nodeListener);
            }
            // Registered on every start, and removed again in cancelEdgeState.
            activeView.addPropertyChangeListener("Graph2D", graphChangeListener);

            overlay.resetOverlay();
            hoverNode = null;
            hoverPort = null;
            activeView.addPainter(overlay);

            setEditing(true);

            // The source dummy copies the source node's realizer, so the temporary edge leaves the
            // node's real outline. The target dummy is an invisible 0.1 by 0.1 node that follows
            // the mouse.
            sourceDummy = overlay.createNodeFromRealizer(mapNodeRealizer(view.getRealizer(sourceNode)));
            targetDummy = overlay.createNodeFromRealizer(createDummyNode(x, y));

            edge = overlay.createEdge(sourceDummy, targetDummy, getDefaultRealizer());
            floatingSource = false;

            view.setAnchorType((byte) 1);
            activeView.setMode(3);
            // edgeCreated starts as true so that the first onRightPress over the source node does
            // not create a self loop right away. The flag must first be cleared by leaving the
            // node.
            edgeCreated = true;
            idle = false;
            active3 = true;
            targetChanged = false;
            NodeRealizer sr = overlay.getRealizer(sourceDummy);
            // The press offset from the source node's center. It is used below to place the source
            // port where the press happened.
            double sxoff = x - sr.getCenterX();
            double syoff = y - sr.getCenterY();
            collectSnapNodes(view);
            SnapController mode = getBendMode();
            mode.setView(activeView);
            // The target dummy is a snap candidate only when snap tips are shown.
            List targetNodes = Collections.EMPTY_LIST;
            if (mode.isShowSnapTips()) {
                targetNodes = Collections.singletonList(targetDummy);
            }

            if (isOrthogonalRouting() && getAutoBend() || mode.isShowSnapTips()) {
                mode.startSnapping(new Point2(x, y), targetNodes, Collections.EMPTY_LIST, Collections.EMPTY_SET, DataFactory.create(null));
            } else {
                mode.reset();
            }
            // With orthogonal auto-bending, no pending bend pair may survive from an earlier edge.
            if (isOrthogonalRouting() && getAutoBend()) {
                mode.removeSnapPair(pendingBendCommand);
                pendingBendCommand = null;
            }

            // A port hit binds the edge to that port on the overlay copy. Otherwise the source
            // port is offset from the center, or kept at the center when fromSource is false.
            if (sourcePort != null) {
                NodeRealizer nr = overlay.getRealizer(sourceDummy);
                nr.getPortAt(NodePort.indexInOwner(sourcePort)).setRealizer(overlay.getEdgeRealizer(edge));
            } else {
                Point2 p = computeNodeOffset(fromSource, sourceNode, sxoff, syoff);
                overlay.getEdgeRealizer(edge).getSourcePort().setLocation(p.x, p.y);
            }

        }
    }

    /**
     * Finds an edge source candidate for the specified coordinates.
     * With the group hit test ({@link #getGroupHitTest()}), a hit label yields
     * the node of its owner.
     */
    protected Node2 findTargetAt(double x, double y) {
        // A label hit counts as a hit on the label's owner node, so a press on a node label also
        // starts an edge.
        if (getGroupHitTest()) {
            HitInfo hi = findCell(x, y);
            if (hi.isNodeHit()) {
                return hi.getNode();
            } else if (hi.isLabelHit()) {
                return hi.getLabel().getOwner().getNode();
            } else {
                return null;
            }
        } else {
            return findCell(x, y).getNode();
        }
    }

    /**
     * Rebuilds two lists of node realizers intersecting the visible rectangle. One is sorted by
     * center x and one by center y, for the binary searches below.
     */
    private void collectSnapNodes(GraphView view) {
        if (!snapToNodes) {
            ySnapNodes = null;
            xSnapNodes = null;
        }
        xSnapNodes = new ArrayList();
        NodeCursor nc = view.nodeCursor();
        while (nc.valid()) {
            final NodeRealizer current = view.getRealizer(nc.current());
            if (activeView.getVisibleRect().intersects(current.getX(), current.getY(), current.getWidth(), current.getHeight())) {
                xSnapNodes.add(current);
            }
            nc.next();
        }
        Sorter.sort(xSnapNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                NodeRealizer nr1 = (NodeRealizer) o1;
                NodeRealizer nr2 = (NodeRealizer) o2;
                return Sorter.compare(nr1.getCenterX(), nr2.getCenterX());
            }
        });
        ySnapNodes = new ArrayList(xSnapNodes);
        Sorter.sort(ySnapNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                NodeRealizer nr1 = (NodeRealizer) o1;
                NodeRealizer nr2 = (NodeRealizer) o2;
                return Sorter.compare(nr1.getCenterY(), nr2.getCenterY());
            }
        });
    }

    /**
     * Requires nodes to be sorted by center x. Returns null for an empty list. Values below or
     * above the whole range return the first or last node.
     */
    private NodeRealizer findNearestXNode(double x, List nodes) {
        if (nodes == null || nodes.size() <= 0) {
            return null;
        }
        int low = 0;
        int hi = nodes.size() - 1;
        if (((NodeRealizer) nodes.get(low)).getCenterX() > x) {
            return (NodeRealizer) nodes.get(low);
        }
        if (((NodeRealizer) nodes.get(hi)).getCenterX() < x) {
            return (NodeRealizer) nodes.get(hi);
        }
        // The invariant keeps center(low) <= x <= center(hi) until the two are adjacent. For
        // example, with centers 10, 30 and 50 and x=35, the search ends at low=1 and hi=2, and 30
        // is closer. A tie returns hi.
        while (low < hi - 1) {
            int mid = (low + hi) / 2;
            //bin search
            NodeRealizer current = ((NodeRealizer) nodes.get(mid));
            if (current.getCenterX() == x) {
                return current;
            }
            if (current.getCenterX() < x) {
                low = mid;
            } else {
                hi = mid;
            }
        }
        if (Math.abs(((NodeRealizer) nodes.get(low)).getCenterX() - x) < Math.abs(((NodeRealizer) nodes.get(hi)).getCenterX() - x)) {
            return (NodeRealizer) nodes.get(low);
        } else {
            return (NodeRealizer) nodes.get(hi);
        }
    }

    /**
     * Same search as findNearestXNode, but over center y. Requires the list to be sorted by center
     * y.
     */
    private NodeRealizer findNearestYNode(double y, List nodes) {
        if (nodes == null || nodes.size() <= 0) {
            return null;
        }
        int low = 0;
        int hi = nodes.size() - 1;
        if (((NodeRealizer) nodes.get(low)).getCenterY() > y) {
            return (NodeRealizer) nodes.get(low);
        }
        if (((NodeRealizer) nodes.get(hi)).getCenterY() < y) {
            return (NodeRealizer) nodes.get(hi);
        }
        while (low < hi - 1) {
            int mid = (low + hi) / 2;
            //bin search
            NodeRealizer current = ((NodeRealizer) nodes.get(mid));
            if (current.getCenterY() == y) {
                return current;
            }
            if (current.getCenterY() < y) {
                low = mid;
            } else {
                hi = mid;
            }
        }
        if (Math.abs(((NodeRealizer) nodes.get(low)).getCenterY() - y) < Math.abs(((NodeRealizer) nodes.get(hi)).getCenterY() - y)) {
            return (NodeRealizer) nodes.get(low);
        } else {
            return (NodeRealizer) nodes.get(hi);
        }
    }

    /**
     * Computes the port offset at the given node. If <code>s</code> is true, the
     * offset is snapped, otherwise the zero offset is returned.
     */
    protected Point2 computeNodeOffset(boolean s, Node2 turnNode, double dX, double dY) {
        // The offset is turned into an absolute point, snapped, and turned back into an offset.
        // For example, a center x of 100, dX=7 and a snap to 110 give 10.
        double snapDX = dX;
        double snapDY = dY;
        if (s) {
            NodeRealizer tr = getViewModel().getRealizer(turnNode);
            snapDX = tr.getCenterX() + dX;
            snapDY = tr.getCenterY() + dY;
            snapDX = snapPointX(snapDX);
            snapDY = snapPointY(snapDY);
            snapDX -= tr.getCenterX();
            snapDY -= tr.getCenterY();
            return new Point2(snapDX, snapDY);
        } else {
            return Point2.ZERO;
        }
    }

    /**
     * Returns true if the group hit test is used and the given node has ports.
     * @param n node to check
     */
    private boolean isGroupNode(Node2 n) {
        // True only when the group hit test is on and the realizer has at least one port.
        return getGroupHitTest() && activeView.getGraphView().getRealizer(n).getPortCount() > 0;
    }

    /**
     * Creates a port that represents the given location on the source node.
     * The coordinates are in view space.
     *
     * @param n the node where the edge starts
     * @param x the location x
     * @param y the location y
     * @return the new NodePort
     */
    protected NodePort createPortSpec(Node2 n, double x, double y) {
        return buildPortSpec(n, x, y);
    }

    private NodePort buildPortSpec(Node2 n, double x, double y) {
        final NodeRealizer nr = activeView.getGraphView().getRealizer(n);
        final NodePort resp = NodePort.createPort(nr, x, y);
        return resp;
    }

    /**
     * Returns the default realizer.
     * Per default the default EdgeRealizer will be returned.
     * This realizer will be used for the edges created during edge building.
     * @return the default EdgeRealizer for building
     */
    protected AbstractEdge getDefaultRealizer() {
        return getViewModel().getDefaultEdgeRealizer().getAlignedRealizer();
    }

    /**
     * Returns the associated EdgeRealizer which represents the edge being
     * drawn in the overlay. If the EdgeRealizer does not yet exist, an
     * exception is thrown.
     * @return the EdgeRealizer representing the edge being drawn
     */
    protected AbstractEdge getEdgeRealizerOrFail() {
        // Fails while the overlay has no realizers, that is, before beginEdge has created the
        // temporary edge.
        if (overlay == null || overlay.getRealizerCount() < 1) {
            throw new IllegalStateException("EdgeRealizer not yet created!");
        }
        return overlay.getEdgeRealizer(edge);
    }

    /**
     * Returns the realizer used for the source node in the overlay while the
     * edge is drawn.
     * 
     * @param rr NodeRealizer of the source node
     */
    protected NodeRealizer mapNodeRealizer(NodeRealizer rr) {
        return rr.getProxy();
    }

    /**
     * Creates a NodeRealizer implementation used by the dummy node used as
     * edge endpoint when creating the edge.
     * @param x position of the dummy node, used as location.x
     * @param y position of the dummy node, used as location.y
     * @return the NodeRealizer to use.
     */
    protected NodeRealizer createDummyNode(double x, double y) {
        // A tiny, invisible dummy, so it does not show or catch hits while standing in for the
        // target.
        DummyNode rr = new DummyNode();
        rr.setSize(0.1, 0.1);
        rr.setVisible(false);
        rr.setLocation(x, y);
        rr.setLayoutType((byte) 0);
        return rr;
    }

    protected NodeRealizer getSourceRealizer() {
        if (overlay == null || overlay.getRealizerCount() < 1) {
            throw new IllegalStateException("Edge not yet created!");
        }
        return overlay.getRealizer(this.edge.getSource());
    }

    protected NodeRealizer getTargetRealizer() {
        if (overlay == null || overlay.getRealizerCount() < 1) {
            throw new IllegalStateException("Edge not yet created!");
        }
        return overlay.getRealizer(this.edge.getTarget());
    }

    /**
     * Removes the last bend of the temporary edge. If there is no removable
     * bend left, the edge creation is canceled.
     */
    public void onRightReleaseDefault(double xPos, double yPos) {
        dragging = false;
        if (!active3) {
            return;
        }

        GraphView view = getViewModel();
        // remove the last bend
        AbstractEdge er = overlay.getEdgeRealizer(edge);
        int bc = er.bendCount();
        // Removes a bend only above the realizer's minimum. With orthogonal routing, at least one
        // bend is also kept. Once nothing is removable, a right release cancels the whole
        // creation.
        if (bc > Math.max(er.getMinBends(), isOrthogonalRouting() ? 1 : 0)) {
            removeBend(er, bc - 1);
            // After the removal, the new last bend is realigned to keep the tail orthogonal.
            fixBendPosition(er);
            if (getBendMode().isActive()) {
                getBendMode().removeSnapPair(pendingBendCommand);
                pendingBendCommand = null;
                Bend lb = getEdgeRealizerOrFail().getLastBend();
                if (lb != null) {
                    Point2 bp = getBendMode().getOffset();
                    double dX = xPos - bp.x;
                    double dY = yPos - bp.y;
                    Point2 xy = new Point2(xPos - dX, yPos - dY);
                    // The parity of the bend count together with horizontalFirst decides whether
                    // the next segment runs horizontally.
                    boolean h = horizontalFirst != (getEdgeRealizerOrFail().bendCount() % 2 == 1); //points to the new, non-existent bend
                    Point2 nbp = h ? new Point2(xy.getX(), lb.getY()) : new Point2(lb.getX(), xy.getY());
                    SnapController.ShapeAnchor leadAnchor = new SnapController.ShapeAnchor(null, nbp, h ? (byte) 1 : (byte) 2);
                    SnapController.ShapeAnchor targetAnchor = new SnapController.ShapeAnchor(null, xy, (byte) 3);
                    pendingBendCommand = getBendMode().createSnapPair(leadAnchor, targetAnchor);
                }
                getBendMode().stopSnapping();
            }
            activeView.repaint();
        } else {
            cancelEdge();
            view.updateInteractions();
            cancel();
        }
    }

    /**
     * Removes the bend at the given index.
     */
    protected void removeBend(AbstractEdge edgeRealizer, int bendIndex) {
        edgeRealizer.removeBend(edgeRealizer.getBend(bendIndex));
    }

    /**
     * Realigns the tail to the edge's own port position on its owner realizer.
     */
    private void fixBendPosition(AbstractEdge er) {
        NodeRealizer nr = er.getOwnerRealizer();
        Port2 p = er.getPort();
        double px = p.getScreenX(nr);
        double py = p.getScreenY(nr);
        updateBendTail(px, py, er);
    }

    /**
     * Adds a bend or finishes the edge at the coordinates of this event.
     */
    public void onLeftRelease(double xPos, double yPos) {
        dragging = false;
        moveEdge(xPos, yPos, true);
    }

    public void onLeftReleaseAlt(double xPos, double yPos) {
        dragging = false;
        moveEdge(xPos, yPos, false);
    }

    public int getBendModifierMask() {
        return bendModifierMask;
    }
    // modifier mask (as from MouseEvent.getModifiers()) that disables snapping while held
    private int bendModifierMask = 2;

    public void setBendModifierMask(int bendModifierMask) {
        this.bendModifierMask = bendModifierMask;
    }

    protected boolean matchesBendModifier(MouseEvent e) {
        return (e.getModifiers() & getBendModifierMask()) != 0;
    }

    /**
     * Adds a bend at the release location or creates the edge to the node found there.
     */
    void moveEdge(double xPos, double yPos, boolean secondPressed) {
        if (!active3) {
            return;
        }
        boolean snapped;
        // The kind of release (plain or alternate) overrides the modifier state for this step.
        if (fromSource != secondPressed) {
            fromSource = secondPressed;
        }
        Point2D.Double p = new Point2D.Double(xPos, yPos);
        p.x = snapPointX(p.x);
        p.y = snapPointY(p.y);
        // matchesBendModifier is given releaseEvent, not the coordinates passed in. The event must
        // therefore be set before this call.
        snapped = snapPoint(p, getEdgeRealizerOrFail(), matchesBendModifier(releaseEvent));
        double x = p.x;
        double y = p.y;

        GraphView view = getViewModel();
        // The node is looked up at the raw release point, while bends use the snapped point.
        Node2 target = findNodeUnder(xPos, yPos);
        AbstractEdge er = overlay.getEdgeRealizer(edge);
        // True means "add a bend here". That happens on empty space, or inside the inner area of a
        // locked node.
        if (isValidTarget(sourceNode, target, p.x, p.y)) {
            // With bends disabled, a release on empty space is ignored and the edge keeps
            // following the mouse.
            if (!bendsAllowed) {
                return;
            }
            addBend(er, x, y);
            onMove(xPos, yPos);

            if (getBendMode().isActive()) {
                getBendMode().removeSnapPair(pendingBendCommand);
                pendingBendCommand = null;
                Bend lb = getEdgeRealizerOrFail().getLastBend();
                if (lb != null) {
                    Point2 bp = getBendMode().getOffset();
                    double dX = xPos - bp.x;
                    double dY = yPos - bp.y;
                    Point2 xy = new Point2(p.x - dX, p.y - dY);
                    boolean h = horizontalFirst != (getEdgeRealizerOrFail().bendCount() % 2 == 1); //points to the new, non-existent bend
                    Point2 nbp = h ? new Point2(xy.getX(), lb.getY()) : new Point2(lb.getX(), xy.getY());
                    SnapController.ShapeAnchor leadAnchor = new SnapController.ShapeAnchor(null, nbp, h ? (byte) 1 : (byte) 2);
                    SnapController.ShapeAnchor targetAnchor = new SnapController.ShapeAnchor(null, xy, (byte) 3);
                    pendingBendCommand = getBendMode().createSnapPair(leadAnchor, targetAnchor);
                    getBendMode().stopSnapping();
                }
            }

            view.updateInteractions();
        } else {
            // A release before the mouse has left the source node never creates an edge.
            if (!targetChanged) {
                if (getCancelOnRelease()) {
                    cancelEdge();
                }
                return;
            }
            if (sourceNode == target && !allowSelfTarget) {
                return;
            }
            // For a self loop, the edge ends at the source node even when the release hit was
            // elsewhere.
            Node2 toNode = floatingSource ? sourceNode : target;
            if (canTargetAt(toNode, p.x, p.y)) {
                if (isGroupNode(toNode)) {
                    this.targetPort = buildPortSpecAt(toNode, x, y);
                    if (!canTargetWithPort(toNode, targetPort, x, y)) {
                        onTargetPortBlocked(toNode, targetPort, x, y);
                        return;
                    }
                } else {
                    this.targetPort = null;
                }

                // The overlay edge is removed and the view is reset before the real edge is
                // created. The overlay realizer er is handed to createEdge and would otherwise
                // still belong to the overlay.
                activeView.removePainter(overlay);
                overlay.removeEdge(edge);
                view.setAnchorType((byte) 0);
                activeView.setMode(0);
                Edge e = createEdge(view, sourceNode, toNode, er);
                // The snap lists and snap state are dropped even when createEdge returns null.
                ySnapNodes = null;
                xSnapNodes = null;
                getBendMode().reset();
                if (e != null) {
                    AbstractEdge er2 = view.getEdgeRealizer(e);
                    NodeRealizer nr = view.getRealizer(toNode);

                    // The release offset from the target center, in view coordinates of the
                    // snapped point.
                    double soffX = x - nr.getCenterX();
                    double soffY = y - nr.getCenterY();
                    Point2 port;
                    if (targetPort != null) {
                        port = NodePort.getRelativeLocation(this.targetPort);
                        if (NodeRealizer.BYPASS) {
                            port = computeBendOffset(e, secondPressed, toNode, soffX, soffY, snapped, x, y);
                        }
                    } else {
                        port = computeBendOffset(e, secondPressed, toNode, soffX, soffY, snapped, x, y);
                    }
                    // The port is set first, then the tail is realigned to the resulting target
                    // point, and only then is the edge routed and the ports applied.
                    er2.getPort().setLocation(port.x, port.y);
                    updateBendTail(
                            view.getTargetPoint(e).x,
                            view.getTargetPoint(e).y,
                            er2);
                    autoRouteEdge(e);
                    applyPorts(e);
                }
                setEditing(false);
                view.updateInteractions();
                cancel();
            } else {
                onTargetBlocked(toNode, p.x, p.y);
            }
        }
    }

    /**
     * Helper method to get a hit information about the current mouse position.
     * The method takes the group hit test property into account.
     * @param x the x coordinate in view space.
     * @param y the y coordinate in view space.
     * @return the hit info.
     */
    protected HitInfo hitTestAt(double x, double y) {
        // Flag 0x40 is added only when the group hit test is on.
        int hit = 1;
        if (getGroupHitTest()) {
            hit |= 0x40;
        }
        HitInfo hi = activeView.getHitInfoProvider().hitTest(x, y, hit, true);
        return hi;
    }

    /**
     * Finds the node at the given position that an edge will be connected to.
     * With the group hit test, a hit label yields the node of its owner.
     * 
     * @param x position x in view coordinates
     * @param y position y in view coordinates
     * @return the candidate node or null if there isn't one
     */
    protected Node2 findNodeUnder(double x, double y) {
        if (getGroupHitTest()) {
            HitInfo hi = hitTestAt(x, y);
            if (hi.isNodeHit()) {
                return hi.getNode();
            } else if (hi.isLabelHit()) {
                return hi.getLabel().getOwner().getNode();
            } else {
                return null;
            }
        } else {
            HitInfo hi = hitTestAt(x, y);
            return hi.getNode();
        }
    }

    /**
     * Edges that require bends are left as created.
     */
    private void autoRouteEdge(Edge e) {
        AbstractEdge er = getViewModel().getEdgeRealizer(e);
        if (er.getMinBends() > 0) {
            return;
        }
        NodeRealizer nr = er.getOwnerRealizer();
        if (isOrthogonalRouting()) {
            // Orthogonal detour bends are added only for edges with a fixed source. The node's
            // bounds are cleared by 15 units.
            if (e.hasFixedSource()) {
                Point2 sp = getViewModel().getSourcePoint(e);
                // route around the node with orthogonal bends
                if (er.bendCount() == 0) {
                    Bend b1 = er.createBend(sp.x, nr.getY() - 15);
                    if (b1 != null) {
                        Bend b2 = er.createBend(nr.getX() + nr.getWidth() + 15, b1.getY());
                        if (b2 != null) {
                            er.createBend(b2.getX(), getViewModel().getTargetPoint(e).y);
                        }
                    }
                } else if (er.bendCount() == 1) {
                    Bend b = er.getSingleBend();
                    double dX = sp.x - b.getX();
                    double dY = sp.y - b.getY();
                    // A single bend that coincides with the source point is first moved 15 units
                    // above the node, so that dY is not zero.
                    if (dX == 0 && dY == 0) {
                        b.setPosition(sp.x, nr.getY() - 15);
                        dY = sp.y - b.getY();
                    }
                    if (Math.abs(dX) > Math.abs(dY)) {
                        // The detour distance is at least 15 and otherwise matches how far the
                        // bend lies outside the node's side.
                        double off = Math.max(15, dX > 0
                                ? b.getX() - (nr.getX() + nr.getWidth())
                                : b.getX() - nr.getX());
                        Bend b2 = er.createBend(b.getX(), nr.getY() - Math.abs(off));
                        if (b2 != null) {
                            er.createBend(getViewModel().getTargetPoint(e).x, b2.getY());
                        }
                    } else {
                        double off = Math.max(15, dY > 0
                                ? b.getY() - (nr.getY() + nr.getHeight())
                                : b.getY() - nr.getY());
                        Bend b2 = er.createBend(nr.getX() - Math.abs(off), b.getY());
                        if (b2 != null) {
                            er.createBend(b2.getX(), getViewModel().getTargetPoint(e).y);
                        }
                    }
                }
            }
            OrthogonalEdgeRouter.isHorizontalStart(er);
        }
        if (routeSmoothing) {
            OrthogonalEdgeRouter.commitPath(er);
        }

    }

    protected void addBend(AbstractEdge er, double x, double y) {
        er.createBend(x, y);
    }

    /**
     * Same snapping as computeNodeOffset. Zero is returned when fromSource is false.
     */
    protected Point2 computeFreeOffset(boolean fromSource, Node2 sourceNode, double x, double y) {
        if (fromSource) {
            NodeRealizer nr = getViewModel().getRealizer(sourceNode);
            double sx = nr.getCenterX() + x;
            double sy = nr.getCenterY() + y;
            sx = snapPointX(sx);
            sy = snapPointY(sy);
            sx -= nr.getCenterX();
            sy -= nr.getCenterY();
            return new Point2(sx, sy);
        } else {
            return Point2.ZERO;
        }
    }

    protected NodePort buildPortSpecAt(Node2 fromNode, double x, double y) {
        return buildPortSpec(fromNode, x, y);
    }

    /**
     * Computes the port offset at the node where the edge ends. If segment
     * alignment is enabled and the last segment is nearly axis parallel, the
     * exact release location is used when the node already has edge segments
     * in that direction; otherwise {@link #computeFreeOffset} is used.
     */
    protected Point2 computeBendOffset(Edge current, boolean fromSource, Node2 turnNode, double dX, double dY, boolean resetAlign, double x, double y) {
        AbstractEdge cer = getViewModel().getEdgeRealizer(current);
        // The previous point is the last bend, or the source point of an edge without bends.
        Point2 lastSource = cer.bendCount() > 0 ? cer.getLastBend().getLocation() : getViewModel().getSourcePoint(current);
        NodeRealizer tr = cer.getOwnerRealizer();
        // When resetAlign is true, the snapped release point is used directly. Otherwise the point
        // is rebuilt from the center plus the offset.
        Point2 snapSource = resetAlign ? new Point2(x, y) : new Point2(tr.getCenterX() + dX, tr.getCenterY() + dY);
        double sdX = lastSource.x - snapSource.x;
        double sdY = lastSource.y - snapSource.y;
        // Aligns only when the last segment is axis-parallel within 0.1 units.
        if (alignSegments && (Math.abs(sdX) < 0.1 || Math.abs(sdY) < 0.1)) {
            byte dir = -1;
            if (Math.abs(sdX) > Math.abs(sdY)) {
                dir = (byte) (sdX > 0 ? 1 : 3);
                if (NodeRealizer.BYPASS) {
                    dir = (byte) (sdY > 0 ? 2 : 0);
                }
            } else {
                dir = (byte) (sdY > 0 ? 2 : 0);
            }
            Graph g = current.getGraph();
            // The new edge is hidden while counting, so its own end segment does not count as an
            // existing one. It must be shown again in every case.
            g.hideEdge(current);
            int num = dir >= 0 ? countSegmentsInDirection(dir, tr) : 0;
            g.showEdge(current);
            // With no existing segments in that direction, the normal free offset is used.
            // Otherwise the exact release point is kept to line up with those segments.
            if (num == 0) {
                return computeFreeOffset(fromSource, turnNode, dX, dY);
            }
            dX = x - tr.getCenterX();
            dY = y - tr.getCenterY();
            return new Point2(dX, dY);
        } else {
            return computeFreeOffset(fromSource, turnNode, dX, dY);
        }
    }

    /**
     * Creates the final edge in the given view.
     * This implementation just forwards to the GraphView
     * @param view GraphView to add the edge to
     * @param sourceNode source node of the edge
     * @param targetNode target node of the edge
     * @param er AbstractEdge representing the edge to draw
     * @return Edge instance created in the GraphView
     */
    protected Edge createEdge(GraphView view, Node2 sourceNode, Node2 targetNode, AbstractEdge er) {
        return view.createEdge(sourceNode, targetNode, er);
    }

    /**
     * Returns true if a release at (x,y) should add a bend instead of ending the
     * edge at <code>targetNode</code>. This is the case when no node is hit, or
     * when a locked node is hit inside its border tolerance and, with the
     * crossing check, not on its first label.
     * @param sourceNode source node of the edge
     * @param targetNode node at the location, may be null
     * @param x the x coordinate in view space
     * @param y the y coordinate in view space
     */
    protected boolean isValidTarget(Node2 sourceNode, Node2 targetNode, double x, double y) {
        boolean noTarget = targetNode == null;
        if (!noTarget) {
            LayoutUtil util = LayoutUtil.forGraph(getViewModel());
            if (util != null) {
                NodeRealizer tr = getViewModel().getRealizer(targetNode);
                if (util.isNodeLocked(targetNode)) {
                    if (getCrossingCheck()) {
                        // A release over the first label of a locked target node ends the edge at
                        // that node.
                        for (Cursor c = createHitTest(x, y).labelCursor(); c.valid(); c.next()) {
                            Label l = (Label) c.current();
                            if (l.getOwnerLayer() == targetNode && tr.getLabel(0) == l) {
                                return false;
                            }
                        }
                    }
                    int off = getHitTolerance();
                    // True only strictly inside the border. For example, with x=0, width=100 and a
                    // tolerance of 10, any x from 10 to 90 adds a bend.
                    if (!(x < tr.getX() + off || x > tr.getX() + tr.getWidth() - off
                            || y < tr.getY() + off || y > tr.getY() + tr.getHeight() - off)) {
                        return true;
                    }
                }
            }
        }
        // Any other hit on a node ends the edge there.
        return noTarget;
    }

    /**
     * Moves the end of the temporary edge to the given location and updates the
     * hover feedback.
     */
    public void onRightPress(double xPos, double yPos) {
        if (!active3) {
            return;
        }
        // The newer of the drag event and the move event decides the current modifier state.
        MouseEvent lastEv = dragEvent;
        if (dragEvent != null && moveEvent != null && moveEvent.getWhen() > dragEvent.getWhen()) {
            lastEv = moveEvent;
        }
        boolean oldHorizontalFirst =
                horizontalFirst;
        if (lastEv != null && fromSource != isModifierDown(lastEv)) {
            fromSource = !fromSource;
            // Flipping into fromSource with exactly one bend swaps the axis of the first segment.
            if (fromSource && getEdgeRealizerOrFail().bendCount() == 1) {
                horizontalFirst = !horizontalFirst;
            }
        }
        if (getEdgeRealizerOrFail().bendCount() < 2 && isOrthogonalRouting()) {
            // The first axis is chosen only from the movement within 200 ms of the press.
            if (pressEvent != null && lastEv != null && pressEvent.getWhen() + 200 > lastEv.getWhen()) {
                horizontalFirst = isHorizontalFirst(lastEv.getX() - pressEvent.getX(), lastEv.getY() - pressEvent.getY(), sourceNode);
            }
        }

        GraphView view = getViewModel();
        Point2D.Double p = new Point2D.Double(xPos, yPos);
        Node2 overNode = findNodeForPoint(view, p.x, p.y);
        // Leaving the source node even once sets targetChanged for the rest of this creation.
        if (overNode != sourceNode) {
            targetChanged = true;
        }

        boolean groupNode = isGroupNode(sourceNode);

        // Hover feedback is shown only for nodes that would actually end the edge here and that
        // pass the target and port checks.
        if (showFeedback && (targetChanged || floatingSource) &&
                !isValidTarget(sourceNode, overNode, xPos, yPos)
                && canTargetAt(overNode, p.x, p.y)) {
            this.hoverNode = overNode;
            if (groupNode) {
                this.hoverPort = buildPortSpecAt(overNode, xPos, yPos);
                if (!canTargetWithPort(hoverNode, hoverPort, xPos, yPos)) {
                    this.hoverNode = null;
                    hoverPort = null;
                }
            }
        } else {
            this.hoverNode = null;
            hoverPort = null;
        }

        p.x = snapPointX(p.x);
        p.y = snapPointY(p.y);

        AbstractEdge er = getEdgeRealizerOrFail();
        snapPoint(p, er, isBendModifierDown());

        // Moving back onto the source node turns the overlay edge into a self loop. This happens
        // only if the bend count is at its minimum and, for nodes with ports, a port is hovered.
        if (overNode == sourceNode && allowSelfTarget && (!groupNode || hoverPort != null)) {
            // turn the temporary edge into a self loop at the source node
            if (!edgeCreated) {
                edgeCreated = true;
                if (er.bendCount() == er.getMinBends()) {
                    overlay.removeEdge(edge);
                    edge = overlay.createEdge(sourceDummy, sourceDummy, er);
                    floatingSource = true;
                    if (groupNode && hoverPort != null) {
                        int idx = NodePort.indexInOwner(hoverPort);
                        NodeRealizer nr = overlay.getRealizer(sourceDummy);
                        nr.getPortAt(idx).attachRealizer(er);
                    }
                }
            } else if (floatingSource && groupNode) {
                int idx = NodePort.indexInOwner(hoverPort);
                NodeRealizer nr = overlay.getRealizer(sourceDummy);
                nr.getPortAt(idx).attachRealizer(er);
            }
        } else if (edgeCreated) {
            // Leaving the source node again undoes the self loop. The bends are cleared, the
            // target port is detached, and the origin is reset to the center.
            edgeCreated = false;
            if (floatingSource) {
                overlay.removeEdge(edge);
                er.clearBends();
                edge = overlay.createEdge(sourceDummy, targetDummy, er);
                floatingSource = false;
                NodePort.assignTargetRealizer(null, er);
                er.setOrigin(Point2.ZERO);
            }
        }
        // The target dummy moves first, so that the tail realignment and onPointMoved see the new
        // end point.
        overlay.getRealizer(targetDummy).setLocation(p.x, p.y);
        updateBendTailPoint(p);
        onPointMoved(p.x, p.y);
        // The pending bend pair is rebuilt only when the axis has flipped or no pair exists.
        if (horizontalFirst != oldHorizontalFirst || pendingBendCommand == null) {
            if (getBendMode().isActive()) {
                getBendMode().removeSnapPair(pendingBendCommand);
                pendingBendCommand = null;
                Bend lb = getEdgeRealizerOrFail().getLastBend();
                if (lb != null) {
                    Point2 bp = getBendMode().getOffset();
                    double dX = xPos - bp.x;
                    double dY = yPos - bp.y;
                    Point2 xy = new Point2(p.x - dX, p.y - dY);
                    boolean h = !horizontalFirst; //points to the new, non-existent bend
                    Point2 nbp = h ? new Point2(xy.getX(), lb.getY()) : new Point2(lb.getX(), xy.getY());
                    SnapController.ShapeAnchor leadAnchor = new SnapController.ShapeAnchor(null, nbp, h ? (byte) 1 : (byte) 2);
                    SnapController.ShapeAnchor targetAnchor = new SnapController.ShapeAnchor(null, xy, (byte) 3);
                    pendingBendCommand = getBendMode().createSnapPair(leadAnchor, targetAnchor);
                }
                getBendMode().stopSnapping();
            }
        }
        activeView.repaint();
    }

    /**
     * Returns whether the first segment should be horizontal. If the source node
     * has no segments in the direction of the movement, the dominant axis is
     * swapped.
     */
    protected boolean isHorizontalFirst(int dX, int dY, Node2 sourceNode) {

        // The drag direction is mapped to 0 up, 1 right, 2 down, 3 left, the same codes as
        // countSegmentsInDirection.
        byte dir;
        if (Math.abs(dX) > Math.abs(dY)) {
            dir = (byte) (dX > 0 ? 1 : 3);
            if (NodeRealizer.BYPASS) {
                dir = (byte) (dY > 0 ? 2 : 0);
            }
        } else {
            dir = (byte) (dY > 0 ? 2 : 0);
        }

        int count = countSegmentsInDirection(dir, getViewModel().getRealizer(sourceNode));

        // If the node has no segments in that direction, the first segment takes the other axis.
        if (count == 0) { //nothing exists in that direction
            return Math.abs(dY) > Math.abs(dX);
        } else {

            return Math.abs(dX) > Math.abs(dY);
        }
    }

    private boolean snapPoint(Point2D.Double p, AbstractEdge er, boolean alt) {
        // Holding the bend modifier turns snapping off for this point and stops the controller.
        if (alt) {
            getBendMode().stopSnapping();
            return false;
        }
        if (getBendMode().isActive()) {
            Point2 pp = new Point2(p.x, p.y);
            Point2 sp = getBendMode().snapPoint(pp);
            p.x = sp.x;
            p.y = sp.y;
            // Compared by reference. The point counts as snapped when the controller returned a
            // different object.
            return pp != sp;
        } else if (snapDistance > 0 && !isOrthogonalRouting()) {
            double sourceX, sourceY;
            if (er.bendCount() > 0) {
                sourceX = er.getLastBend().getX();
                sourceY = er.getLastBend().getY();
                if (NodeRealizer.BYPASS) {
                    Point2 sourceP = ((GraphView) er.getEdge().getGraph()).getSourcePoint(er.getEdge());
                    sourceX = sourceP.x;
                    sourceY = sourceP.y;
                }
            } else {
                Point2 sourceP = ((GraphView) er.getEdge().getGraph()).getSourcePoint(er.getEdge());
                sourceX = sourceP.x;
                sourceY = sourceP.y;
            }
            double diffX = Math.abs(p.x - sourceX);
            double diffY = Math.abs(p.y - sourceY);

            boolean snapX = false;
            boolean snapY = false;
            if (diffX < diffY) {
                // The offset is scaled by the zoom, so snapDistance is in screen pixels. For
                // example, a diff of 3 at zoom 2 gives 6, which snaps with snapDistance 8.
                if (diffX * activeView.getZoom() < snapDistance) {
                    p.x = sourceX;
                    snapX = true;
                    if (NodeRealizer.BYPASS) {
                        if (diffY * activeView.getZoom() < snapDistance) {
                            p.y = sourceY;
                            snapY = true;
                        }
                    }
                }
            } else {
                if (diffY * activeView.getZoom() < snapDistance) {
                    p.y = sourceY;
                    snapY = true;
                }
            }

            // Node snapping is tried only on an axis that has not already snapped to the previous
            // point. The unscaled distance is compared here.
            if (snapToNodes) {
                if (!snapX) {
                    NodeRealizer ni = findNearestXNode(p.x, xSnapNodes);
                    if (ni != null && Math.abs(ni.getCenterX() - p.x) < snapDistance) {
                        p.x = ni.getCenterX();
                        snapX = true;
                    }
                }
                if (!snapY) {
                    NodeRealizer ni = findNearestYNode(p.y, ySnapNodes);
                    if (ni != null && Math.abs(ni.getCenterY() - p.y) < snapDistance) {
                        p.y = ni.getCenterY();
                        snapY = true;
                    }
                }
            }
            return snapX || snapY;
        }
        return false;
    }

    private void updateBendTailPoint(Point2D.Double p) {
        updateBendTail(p.x, p.y, getEdgeRealizerOrFail());
    }

    /**
     * Determines the node candidate that an edge shall be connected to.
     * Returns the source node if it contains the point, otherwise the node
     * found by {@link #findNodeUnder(double, double)}.
     *
     * @param view the graph view
     * @param x the x coordinate in view space
     * @param y the y coordinate in view space
     */
    protected Node2 findNodeForPoint(GraphView view, double x, double y) {
        // The source node wins whenever it contains the point, even if another node lies on top of
        // it.
        if (view.getRealizer(sourceNode).containsPoint(x, y)) {
            return sourceNode;
        } else {
            return findNodeUnder(x, y);
        }
    }

    public void onMove(double x, double y) {
        onRightPress(x, y);
    }

    /**
     * Passivates and cancels the edge creation.
     */
    public void cancel() {
        // Listeners are removed before the state is reset, so no callback runs on a half-reset
        // mode.
        cancelEdgeState();
        active3 = false;
        idle = true;
        ySnapNodes = null;
        xSnapNodes = null;
        super.cancel();
    }

    /**
     * Returns whether edges are created with orthogonal segments.
     */
    public boolean isOrthogonalRouting() {
        return orthogonalRouting;
    }

    /**
     * Sets whether edges are created with orthogonal segments.
     */
    public void setOrthogonalRouting(boolean value) {
        this.orthogonalRouting = value;
    }

    /**
     * States whether to cancel the process when the mouse is released before it
     * has left the source node.
     */
    public boolean getCancelOnRelease() {
        return cancelOnRelease;
    }

    /**
     * Controls whether to cancel the process when the mouse is released before it
     * has left the source node.
     */
    public void setCancelOnRelease(boolean value) {
        this.cancelOnRelease = value;
    }

    /**
     * allows subclasses to enhance hit test.
     */
    protected HitInfo createHitTest(double x, double y) {
        return new HitInfo(activeView, x, y, false, 5);
    }

    /**
     * @see #getHitTolerance()
     */
    public void setHitTolerance(int hitTolerance) {
        this.hitTolerance = hitTolerance;
    }

    /**
     * Returns the border width of locked nodes within which a release ends the
     * edge at the node instead of adding a bend. The default value is 10.
     */
    public int getHitTolerance() {
        return hitTolerance;
    }

    /**
     * Sets whether a release over the first label of a locked node ends the edge
     * at that node instead of adding a bend. Per default the check is turned on.
     */
    public void setCrossingCheck(boolean value) {
        this.crossingCheck = value;
    }

    /**
     * Returns whether a release over the first label of a locked node ends the
     * edge at that node instead of adding a bend. Per default the check is
     * turned on.
     */
    public boolean getCrossingCheck() {
        return crossingCheck;
    }

    /**
     * Returns the bounds of a given node realizer.
     */
    protected Rectangle2D getNodeBounds(NodeRealizer r) {
        // The bounds grow by 10 units on each side so that the painted outline fits inside the
        // repaint area.
        return new Rectangle2D.Double(
                r.getX() - 10, r.getY() - 10, r.getWidth() + 20, r.getHeight() + 20);
    }

    protected void paintNode(Graphics2D gg, NodeRealizer r) {
        EdgeCreationMode.paintNodeOutline(gg, r);
    }

    protected void paintPort(Graphics2D gg, NodePort pp) {
        // Paints the bounds of the hovered port field, not of the port passed in.
        Box2 bnd = hoverPort.getBoundsModel();
        EdgeCreationMode.paintOutline(gg, (int) Math.floor(bnd.getX()), (int) Math.floor(bnd.getY()), (int) Math.ceil(bnd.getWidth()), (int) Math.ceil(bnd.getHeight()));
    }

    /**
     * Called after the end of the temporary edge has moved to (x, y).
     * Does nothing by default.
     */
    protected void onPointMoved(double x, double y) {
    }

    /**
     * With orthogonal routing, moves the last bend so that the last segment
     * stays orthogonal to its predecessor. The first segment follows the
     * horizontalFirst property.
     */
    private void updateBendTail(double xPos, double yPos, AbstractEdge er) {
        if (!isOrthogonalRouting()) {
            return;
        }

        Point2D.Double p = new Point2D.Double(xPos, yPos);
        // With no bends, one bend is inserted so the first segment is axis-parallel. Nothing is
        // inserted when the point is already in line with the source port.
        if (er.bendCount() == 0) {
            NodeRealizer nr = er.getSourceRealizer();
            double ox = er.getSourcePort().getScreenX(nr);
            double oy = er.getSourcePort().getScreenY(nr);

            double offX = p.x - ox;
            double offY = p.y - oy;

            if (horizontalFirst) {
                p.x = ox + offX;
                p.y = oy;
                if (NodeRealizer.BYPASS) {
                    p.x = ox;
                    p.y = oy + offY;
                }
            } else {
                p.x = ox;
                p.y = oy + offY;
            }
            if (p.x == xPos && p.y == yPos) {
                return;
            } else {
                er.insertBend(p.x, p.y, er.getLastBend(), 0);
                if (!NodeRealizer.BYPASS) {
                    return;
                }
            }
        }
        Bend b = er.getLastBend();
        double ox;
        double oy;
        // The previous point is the second-to-last bend, or the source port for a single bend.
        if (er.bendCount() > 1) {
            Point2 o = er.getBendPoint(er.bendCount() - 2);
            ox = o.x;
            oy = o.y;
            if (NodeRealizer.BYPASS) {
                NodeRealizer nr = er.getSourceRealizer();
                ox = er.getSourcePort().getScreenX(nr);
                oy = er.getSourcePort().getScreenY(nr);
            }
        } else {
            NodeRealizer nr = er.getSourceRealizer();
            ox = er.getSourcePort().getScreenX(nr);
            oy = er.getSourcePort().getScreenY(nr);
        }

        double offX = p.x - ox;
        double offY = p.y - oy;
        if (er.bendCount() > 1) {
            // The parity of the bend count decides whether the last bend shares y or x with its
            // predecessor.
            if ((er.bendCount() % 2 == 0) == horizontalFirst) {
                p.x = ox + offX;
                p.y = oy;
                if (!NodeRealizer.BYPASS) {
                    b.setPosition(p.x, p.y);
                    return;
                }
            }
            p.x = ox;
            p.y = oy + offY;
            if (!NodeRealizer.BYPASS) {
                b.setPosition(p.x, p.y);
                return;
            }
        }
        if (!horizontalFirst) {
            p.x = ox + offX;
            p.y = oy;
            if (NodeRealizer.BYPASS) {
                p.x = ox;
                p.y = oy + offY;
            }
        } else {
            p.x = ox;
            p.y = oy + offY;
        }
        b.setPosition(p.x, p.y);
    }

    private boolean isBendModifierDown() {
        boolean resp = false;
        // The bend modifier is read from whichever of the drag and move events is newer.
        if (moveEvent != null && dragEvent != null) {
            if (dragEvent.getWhen() > moveEvent.getWhen()) {
                resp = matchesBendModifier(dragEvent);
                if (!NodeRealizer.BYPASS) {
                    return resp;
                }
            }
            resp = matchesBendModifier(moveEvent);
        }
        return resp;
    }

    /**
     * Applies the source and target ports chosen during creation to the new edge
     * if the group hit test is used.
     * @param e the edge created by this mode
     */
    protected void applyPorts(Edge e) {
        // Ports are applied only with the group hit test. Null ports are passed on as they are.
        if (groupHitTest) {
            AbstractEdge er = activeView.getGraphView().getEdgeRealizer(e);
            NodePort.assignRealizer(sourcePort, er);
            NodePort.assignTargetRealizer(targetPort, er);
        }
    }

    /**
     * Full teardown: the snap state, the overlay, the listeners and the view mode are reset, and
     * then cancel() marks the mode idle.
     */
    protected void cancelEdge() {
        getBendMode().reset();
        ySnapNodes = null;
        xSnapNodes = null;
        overlay.resetOverlay();
        hoverNode = null;
        cancelEdgeState();
        getViewModel().setAnchorType((byte) 0);
        activeView.setMode(0);
        activeView.removePainter(overlay);
        activeView.repaint();
        setEditing(false);
        cancel();
    }

    /**
     * Invoked when edge creation may not start at the pressed node.
     * <br>
     * The default impl cancels the edge.
     */
    protected void onNoNode(Node2 node, double xPos, double yPos) {
        this.cancel();
    }

    /**
     * Whether edge creation may start at a node. The default impl returns always
     * true. Subclasses may override this method to control
     * <ul>
     * <li>the capability of starting at specific node
     * <li>the capability of starting at a specific location inside a node
     * </ul>
     * @param node the node at the location
     * @param xPos the x coordinate in view space.
     * @param yPos the y coordinate in view space.
     * @return true if edge creation may start here.
     */
    protected boolean canStartAt(Node2 node, double xPos, double yPos) {
        return true;
    }

    protected void onStartBlocked(Node2 node, NodePort sp, double xPos, double yPos) {
        this.cancel();
    }

    /**
     * Whether edge creation may start at the port that represents the given node
     * location. This method is only called when the source node
     * has ports. The default impl returns always true.
     * <br>
     * If false is returned, onStartBlocked is called.
     * @param node the node at the location
     * @param sp the source port to start at
     * @param xPos the x coordinate in view space.
     * @param yPos the y coordinate in view space.
     * @return true if edge creation may start here.
     */
    protected boolean canStartWithPort(Node2 node, NodePort sp, double xPos, double yPos) {
        return true;
    }

    protected void onTargetBlocked(Node2 tn, double xPos, double yPos) {
    }

    /**
     * Whether an edge end point may be placed at a node candidate at (x,y).
     * The default impl returns always true.
     * Subclasses may override this method to control the capability
     * <ul>
     * <li>of hovering the edge's endpoint over specific nodes
     * <li>of hovering the edge's endpoint over specific node locations
     * </ul>
     * @param x the mouse X location in view coordinates
     * @param y the mouse Y location in view coordinates
     * @return true if the temporary endpoint may be placed at this location.
     */
    protected boolean canTargetAt(Node2 tn, double x, double y) {
        return true;
    }

    protected void onTargetPortBlocked(Node2 tn, NodePort pp, double xPos, double yPos) {
    }

    protected boolean canTargetWithPort(Node2 tn, NodePort targetPort, double xPos, double yPos) {
        return true;
    }

    /**
     * Returns the key code that cancels editing of edges if the key is released.
     * The default value is KeyEvent.VK_ESCAPE. A value of 0 turns key support
     * off.
     * @see KeyEvent
     */
    public int getCancelKeyCode() {
        return cancelKeyCode;
    }

    /**
     * Sets the key code that cancels editing of edges if the key is released.
     * The default value is KeyEvent.VK_ESCAPE. A value of 0 turns key support
     * off.
     * @see KeyEvent
     */
    public void setCancelKeyCode(int cancelKeyCode) {
        this.cancelKeyCode = cancelKeyCode;
    }

    /**
     * Does nothing unless an edge is being edited.
     */
    public void stopEditing() throws UnsupportedOperationException {
        if (isEditing()) {
            cancelEdge();
        }
    }

    /**
     * Removes every listener installed by beginEdge. It is called on every cancel, so each removal
     * must tolerate the listener already being gone.
     */
    private void cancelEdgeState() {
        if (keyListener != null) {
            activeView.getCanvas().removeKeyListener(keyListener);
            keyListener = null;
        }
        if (nodeListener != null) {
            getViewModel().removeGraphListener(nodeListener);
            nodeListener = null;
        }
        activeView.removePropertyChangeListener("Graph2D", graphChangeListener);
    }

    void setDragging(boolean v) {
        dragging = v;
    }

    static class EdgeOverlayView extends GraphView implements Drawable {

        private final CreateEdgeMode outer;

        EdgeOverlayView(CreateEdgeMode par) {
            this.outer = par;
        }

        /**
         * Paints only the current temporary edge, plus the hover outline when feedback is on.
         */
        public void draw(Graphics2D g) {
            Edge edge0 = this.currentEdge();
            getEdgeRealizer(edge0).paint(g);
            if (outer.showFeedback) {
                if (outer.getGroupHitTest() && outer.hoverPort != null) {
                    outer.paintPort(g, outer.hoverPort);
                    if (!NodeRealizer.BYPASS) {
                        return;
                    }
                }
                if (outer.hoverNode != null) {
                    outer.paintNode(g, outer.getViewModel().getRealizer(outer.hoverNode));
                }
            }
        }

        /**
         * Includes the hover outline in the bounds so that the repaint covers it as well.
         */
        public Rectangle getBounds() {
            Rectangle resp = getGraphBounds();
            if (outer.showFeedback) {
                if (outer.hoverNode != null) {
                    NodeRealizer nr = outer.getViewModel().getRealizer(outer.hoverNode);
                    resp = resp.union(outer.getNodeBounds(nr).getBounds()).getBounds();
                }
                if (outer.getGroupHitTest() && outer.hoverPort != null) {
                    Box2 bnd = outer.hoverPort.getBoundsModel();
                    resp.add(bnd.getX(), bnd.getY());
                    resp.add(bnd.getX() + bnd.getWidth(), bnd.getY() + bnd.getHeight());
                }
            }
            return resp;
        }
    }
}
