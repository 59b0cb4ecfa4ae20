/*
 * Lets the user grab one end of an existing edge and drag it. On release the end is moved, and in
 * segment mode it is reconnected to another node. onLeftPress hit-tests a port and records the
 * grabbed end, its start point and its neighbouring anchor point. It builds the candidate snap
 * points and their overlay, and in segment mode a preview edge in a separate layer. It then
 * configures the SnapController and registers listeners. onLeftDrag resolves the cursor into a
 * snapped point through resolvePoint and moves the grabbed end through updateRouting. Release goes
 * through moveEdge, which reconnects the edge, copies the preview bends, attaches the edge to a
 * port and tears everything down in resetState.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.CandidateList;
import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.EdgeList;
import com.welneria.obf.diagram.base.Element2;
import com.welneria.obf.diagram.base.GraphEvent;
import com.welneria.obf.diagram.base.Node2;
import com.welneria.obf.diagram.base.ObjectCursor;
import com.welneria.obf.diagram.data.DataFactory;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.B.I.layout.EdgeReconnector;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;

/**
 * A non-null sourceNode marks a grab in progress; drag and release ignore events while it is null.
 * activeView, dragEvent and releaseEvent are not declared here and come from InteractionTool.
 */
public class EdgeCreationMode extends InteractionTool {

    /**
     * Port grabbed on press, after the preference for target ports. It is reset to null when the
     * press hits nothing.
     */
    protected Port sourceNode;
    /**
     * Candidate points for the grabbed end, rebuilt by updatePathHighlight. nearestAnchor scans
     * them and PathPreview draws a handle for each.
     */
    protected CandidateList pathPoints;

    /**
     * Node realizer at the grabbed end. It starts as the edge's current end node, can switch to
     * the node under the cursor in segment mode, and is the node applyPendingChanges reconnects
     * to.
     */
    NodeRealizer targetNode;

    /**
     * Realizer of the edge being edited; commitBends copies the preview bends into it.
     */
    AbstractEdge currentRealizer;

    /**
     * Last resolved cursor x; stopEditing replays a release here.
     */
    double lastMouseX;

    double lastMouseY;

    /**
     * Overlay showing the candidate handles. Each updatePathHighlight removes the old one before
     * adding a new one.
     */
    PathPreview previewOverlay;

    /**
     * Holds a temporary copy of the edge in segment mode. While it is non-empty, updateRouting and
     * commitBends work on its edge instead of the real one.
     */
    private PreviewLayer previewLayer = new PreviewLayer();

    // True if the layer is part of the active view layer list.

    private boolean layerAttached;

    /**
     * Candidate last picked by nearestAnchor inside resolvePoint; drawHandle paints the matching
     * handle green.
     */
    private Point2 hoverPoint;

    /**
     * Given in screen pixels and divided by the zoom before it is compared with model distances.
     * At zoom 2, for example, it covers 5 model units.
     */
    private double snapDistance = 10.0; // pixel

    /**
     * Position of the grabbed end at press time. computeSnapPoints offers it as a candidate so the
     * end can be dropped back where it was.
     */
    private Point2 startPoint;

    /**
     * Neighbouring point of the grabbed end: the opposite endpoint when the edge has no bends,
     * otherwise the nearest bend. snapPoint aligns to it and probes along the line from it.
     */
    private Point2 anchorPoint;

    /**
     * Together with routeFinding, picks which candidate set computePathPoints builds and whether
     * attachToNode binds a port.
     */
    private boolean simpleRouting = true;

    private boolean routeFinding = true;

    /**
     * When set, snapPoint aligns each coordinate to the anchor point if it lies within snap
     * distance.
     */
    private boolean snappingToBend = true;

    /**
     * Enables the border snapping in snapPoint and the extra snapping constraint added on press.
     */
    private boolean avoidingObstacles = true;

    /**
     * When set, onLeftPress adds evenly spaced guide lines across the target node.
     */
    private boolean addingBends;

    private boolean highlightingTarget;

    /**
     * Configured once in the constructor and re-prepared on every press. resetState and
     * non-routing presses reset it.
     */
    private SnapController pathEditor;

    /**
     * Created on press and removed in resetState or when the view's graph is replaced.
     */
    private Element2 graphListener;

    private PropertyChangeListener propertyListener;

    /**
     * resolvePoint treats a drag or release as a start point when any of these bits is set in the
     * event modifiers.
     */
    private int modifierMask3 = 2;

    /**
     * Flips the meaning of the modifier key for forced snapping, and hides unsnapped handles in
     * drawHandle.
     */
    private boolean invertedSnapping;

    /**
     * Together with a valid route, enables the SnapController setup on press.
     */
    private boolean routingEnabled;

    /**
     * When set, the end can be moved onto another node; otherwise the edge keeps its nodes and
     * only the end bend moves.
     */
    private boolean segmentMode;

    /**
     * Reused for every handle so painting does not allocate a shape per point.
     */
    private final Ellipse2D handleShape = new Ellipse2D.Double();

    public EdgeCreationMode() {
        this(null);
    }

    /**
     * The snap controller keeps segment snapping and pair tracking on but turns off plain vertical
     * and horizontal snapping. Its two gap values are fixed at 10 and 20.
     */
    public EdgeCreationMode(EditorContext2 view) {
        super(view);
        pathEditor = new SnapController(null);
        pathEditor.setSnapVertical(false);
        pathEditor.setSnapHorizontal(false);
        pathEditor.setTrackPairs(true);
        pathEditor.setSnapToSegments(true);
        pathEditor.setTertiaryGap(10.0);
        pathEditor.setSecondaryGap(20.0);

        // When the view's graph property changes, the graph listener is detached from the old
        // GraphView. Any running edit then ends as a release at the last position.
        propertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent ev) {
                if (graphListener != null && ev.getOldValue() instanceof GraphView) {
                    ((GraphView) ev.getOldValue()).removeGraphListener(graphListener);

                    graphListener = null;
                }

                if (isEditing()) {
                    stopEditing();
                }
            }

        };
    }

    public boolean isHighlightingTarget() {
        return highlightingTarget;
    }

    public void setHighlightingTarget(boolean set) {
        highlightingTarget = set;
    }

    public boolean isInvertedSnapping() {
        return invertedSnapping;
    }

    public void setInvertedSnapping(boolean set) {
        invertedSnapping = set;
    }

    public boolean isAddingBends() {
        return addingBends;
    }

    public void setAddingBends(boolean set) {
        addingBends = set;
    }

    public boolean isRoutingEnabled() {
        return routingEnabled;
    }

    public void setRoutingEnabled(boolean set) {
        routingEnabled = set;
    }

    public SnapController getPathEditor() {
        return pathEditor;
    }

    public void setPathEditor(SnapController pathEditor) {
        this.pathEditor = pathEditor;
    }

    public boolean isSnappingToBend() {
        return snappingToBend;
    }

    public void setSnappingToBend(boolean set) {
        snappingToBend = set;
    }

    public boolean isAvoidingObstacles() {
        return avoidingObstacles;
    }

    public void setAvoidingObstacles(boolean set) {
        avoidingObstacles = set;
    }

    public boolean isSimpleRouting() {
        return simpleRouting;
    }

    public void setSimpleRouting(boolean set) {
        simpleRouting = set;
    }

    public boolean isRouteFinding() {
        return routeFinding;
    }

    public void setRouteFinding(boolean set) {
        routeFinding = set;
    }

    public int getModifierMask3() {
        return modifierMask3;
    }

    public void setModifierMask3(int modifierMask2) {
        this.modifierMask3 = modifierMask2;
    }

    /**
     * Returns true as soon as any bit of the mask is present in the event's modifiers.
     */
    protected boolean hasModifier(MouseEvent ev) {
        return (ev.getModifiers() & getModifierMask3()) != 0;
    }

    public boolean isSegmentMode() {
        return segmentMode;
    }

    public void setSegmentMode(boolean set) {
        segmentMode = set;
    }

    /**
     * Records the hit as the tool's current cell so later calls can read it.
     */
    protected HitInfo findCell(double x, double y) {
        HitInfo q = new HitInfo(activeView, x, y, true, 0);

        setCurrentCell(q);

        return q;
    }

    /**
     * A miss, or a hit without a valid cell, falls through to the bottom, which clears sourceNode
     * and cancels. A valid hit sets up the whole drag state in a fixed order: grabbed port, edge,
     * which end, start and anchor points, preview edge, candidates, first routing, snapping, then
     * listeners.
     */
    public void onLeftPress(double x, double y) {
        boolean flag = NodeRealizer.flag;
        HitInfo q = findCell(x, y);

        if (q.isValid()) {
            GraphView view = getViewModel();

            setEditing(true);
            // Stays the hit's own port when none of the hit ports is the target port of its edge.
            sourceNode = q.getPort();

            // prefer a port that is the target port of its edge
            ObjectCursor it = q.getPorts();
            while (!flag && it.hasNext()) {
                Port temp = (Port) it.current();
                if (temp == temp.getOwner().getTargetPort()) {
                    sourceNode = temp;
                    break;
                }
                it.advance();
            }

            // Runs on the normal path, where NodeRealizer.flag is false.
            if (!flag || !it.hasNext()) {
                lastMouseX = x;
                lastMouseY = y;

                currentRealizer = sourceNode.getOwner();
            }

            Edge edge = currentRealizer.getEdge();
            layerAttached = false;

            previewLayer.clear();

            boolean segmentMode = isSegmentMode();

            // The preview layer is added to the view only here, and layerAttached records that
            // endSegmentEdit must be called later.
            if (segmentMode) {
                view.beginSegmentEdit();
                layerAttached = true;
                activeView.addLayer(previewLayer);
            }

            view.fireEdgesChanged(new EdgeList(edge).toChange());

            currentRealizer = sourceNode.getOwner();
            // Decides which end is being dragged by comparing against the edge's source port;
            // every other branch in the tool keys off atSourceEnd.
            boolean sourceEnd = sourceNode == currentRealizer.getSourcePort();
            if (sourceEnd) {
                atSourceEnd = true;
                targetNode = currentRealizer.getSourceRealizer();

                startPoint = view.getSourcePoint(edge);
                // Neighbour of the source end: the target point for a straight edge, otherwise the
                // first bend.
                anchorPoint = (currentRealizer.getBendCount() == 0) ? view.getTargetPoint(edge)
                        : new Point2(currentRealizer.getFirstBend().getX(), currentRealizer.getFirstBend()
                                .getY());

                if (segmentMode) {
                    // The preview edge runs from an invisible dummy node 50 units below the press
                    // point to the partner of the far node, using the mirrored realizer.
                    Node2 node = previewLayer.createNodeFromRealizer(createDummyNode(x, y + 50));
                    Node2 node2 = previewLayer.createNodeFromRealizer(
                            getPartner(currentRealizer.getTargetRealizer()));
                    Edge h = previewLayer.createEdge(node, node2,
                            getMirroredRealizer(currentRealizer));

                    // Zero offset puts the preview edge's loose end exactly on the dummy node's
                    // centre.
                    previewLayer.getEdgeRealizer(h).getSourcePort().setOffset(0, 0);
                }
            }
            if (!sourceEnd || (segmentMode && flag)) {
                atSourceEnd = false;
                targetNode = currentRealizer.getTargetRealizer();

                startPoint = view.getTargetPoint(edge);
                // Neighbour of the target end: the source point for a straight edge, otherwise the
                // last bend.
                anchorPoint = (currentRealizer.getBendCount() == 0) ? view.getSourcePoint(edge)
                        : new Point2(currentRealizer.getLastBend().getX(), currentRealizer.getLastBend().getY());

                if (segmentMode) {
                    Node2 node = previewLayer
                            .createNodeFromRealizer(getPartner(currentRealizer.getSourceRealizer()));
                    Node2 node2 = previewLayer.createNodeFromRealizer(createDummyNode(x, y + 50));
                    Edge h = previewLayer.createEdge(node, node2, getMirroredRealizer(currentRealizer));

                    previewLayer.getEdgeRealizer(h).getTargetPort().setOffset(0, 0);
                }
            }

            // Candidates are built around the end's current node before any snapping uses them.
            updatePathHighlight(targetNode, edge);
            view.unselectAll();
            currentRealizer.setPathEditing(true);

            // Auto-routing is off in segment mode so the dragged bends stay as placed; commitBends
            // switches it back on.
            currentRealizer.setAutoRoute(!segmentMode);

            validRoute = isValidRoute(currentRealizer.getEdge());

            // Moves the grabbed end to the press point before the end bend is read below.
            updateRouting(x, y);

            if (validRoute && routingEnabled) {
                // Uses the preview edge when one was built, so the bend read below is the one that
                // will move.
                AbstractEdge realizer = previewLayer.isEmpty() ? currentRealizer : previewLayer
                        .getEdgeRealizer(previewLayer.getPreviewEdge());

                // For a straight edge, routing is applied once 10 units off in both directions and
                // then at the press point again before the end bend is looked up.
                if (realizer.getBendCount() == 0) {
                    updateRouting(x + 10, y + 10);
                    updateRouting(x, y);
                }

                Point2 coord = new Point2(x, y);
                Bend bend;
                if (atSourceEnd) {
                    bend = realizer.getFirstBend();

                    if (flag) {
                        bend = realizer.getLastBend();
                    }
                } else {
                    bend = realizer.getLastBend();
                }

                // The index is 1 when the bend shares the press x and 2 otherwise. For a press at
                // x=120, a bend at (120, 40) gives 1 and a bend at (80, 40) gives 2. The same
                // value is passed to the bend anchor and to addBendGuides.
                if (bend != null) {
                    int bendIndex;
                    if (bend.getX() == x) {
                        bendIndex = 1;
                        if (flag) {
                            bendIndex = 2;
                        }
                    } else {
                        bendIndex = 2;
                    }

                    final SnapController.NodeAnchor nodeAnchor = new SnapController.NodeAnchor(sourceNode,
                            coord, (byte) 3);

                    final SnapController.ShapeAnchor bendAnchor = new SnapController.ShapeAnchor(bend,
                            new Point2(bend.getX(), bend.getY()), (byte) bendIndex);

                    final Point2 initialCoordinates = new Point2(x, y);

                    pathEditor.setView(activeView);
                    // Prepare and clearAnchors run before startSnapping so anchors from an earlier
                    // press do not carry over.
                    pathEditor.prepare();
                    pathEditor.clearAnchors();
                    pathEditor.startSnapping(initialCoordinates, Collections.EMPTY_LIST, Collections
                            .singletonList(bendAnchor), Collections.singletonList(nodeAnchor), DataFactory
                            .createDefault(null));
                    if (addingBends) {
                        addBendGuides((byte) bendIndex);
                    }
                    if (avoidingObstacles) {
                        // Moves the bend anchor by the drag offset from the press point and
                        // applies snapPoint around targetNode. adjust writes the snapped point
                        // back and returns 3 only when it changed. accept holds only when
                        // snapPoint leaves the point as it is.
                        pathEditor.addConstraint(new SnapConstraint(0.9, null) {
                            public byte adjust(Point2 srcPos, Point2D.Double tgtPos, byte flag) {
                                double dx = tgtPos.x - initialCoordinates.x;
                                double dy = tgtPos.y - initialCoordinates.y;
                                Point2 p = snapPoint(tgtPos.x, tgtPos.y, snapDistance / activeView.getZoom(),
                                        targetNode, ((SnapController.Anchor) bendAnchor).positionAt(dx, dy));
                                byte result = 0;
                                if (tgtPos.x != p.x || tgtPos.y != p.y) {
                                    result = 3;
                                    tgtPos.x = p.x;
                                    tgtPos.y = p.y;
                                }
                                return result;
                            }

                            public boolean accept(Point2 srcPos, Point2 tgtPos, byte flag) {
                                double dx = tgtPos.x - initialCoordinates.x;
                                double dy = tgtPos.y - initialCoordinates.y;
                                Point2 target = snapPoint(tgtPos.x, tgtPos.y, snapDistance / activeView.getZoom(),
                                        targetNode, ((SnapController.Anchor) bendAnchor).positionAt(dx, dy));

                                return target.equals(tgtPos);
                            }

                        });
                    }
                    // Snaps onto the nearest candidate point within snap distance of the source
                    // position. When none is near, adjust returns the incoming flag unchanged.
                    pathEditor.addConstraint(new SnapConstraint(0.9) {

                        public boolean accept(Point2 src, Point2 target, byte flag) {
                            Point2 closest = nearestAnchor(src.x, src.y, snapDistance);

                            return closest != null && closest.equals(target);
                        }

                        public byte adjust(Point2 src, Point2D.Double target, byte flag) {
                            Point2 closest = nearestAnchor(src.x, src.y, snapDistance);
                            if (closest != null) {
                                target.x = closest.x;
                                target.y = closest.y;
                                return 3;
                            }
                            return flag;
                        }
                    });

                    if (flag) {
                        pathEditor.reset();
                    }
                }
            } else {
                pathEditor.reset();
            }

            // resetState nulls the listener, so it is normally created again on each press. It
            // ends the edit when an event of type 5 arrives for this edge.
            if (graphListener == null) {
                graphListener = new Element2() {
                    public void onEvent(GraphEvent ev) {
                        if (ev.getType() == 5 && ev.getEdge().equals(edge)) {
                            finishEdgeCreation();
                        }
                    }
                };
                view.addGraphListener(graphListener);
            }

            activeView.addPropertyChangeListener("Graph2D", propertyListener);

            activeView.setEditMode(1);
            activeView.setCursor(getEditCursor());

            if (!flag) {
                return;
            }
        }
        sourceNode = null;
        cancel();
    }

    /**
     * Tears down the same state as a release, but without resolving, reconnecting or committing
     * bends.
     */
    private void finishEdgeCreation() {
        activeView.removeLayer(previewLayer);
        previewLayer.clear();

        resetState();

        if (layerAttached) {
            getViewModel().endSegmentEdit();
            layerAttached = false;
        }

        if (isEditing())
            setEditing(false);
        cancel();
    }

    /**
     * Orientation 1 adds guides at stepped x positions and returns from inside its loops, so only
     * other orientations reach the row block below. Each guide spans the node's other extent
     * padded by 5. A non-positive or NaN gap, or 40 or more guides across the node, adds nothing.
     * Example with x=0, width 100 and gap 20: x = 50, 30, 10, then 70, 90.
     */
    private void addBendGuides(byte orientation) {
        double gap;
        double angle;
        double disp;
        double rangeStart;
        double rangeEnd;

        boolean flag = NodeRealizer.flag;

        // disp holds the node's centre y and angle its centre x.
        disp = targetNode.getCenterY();
        angle = targetNode.getCenterX();

        if (orientation == 1) {
            gap = pathEditor.getGuideGap();

            if (!(gap > 0) || !(targetNode.getWidth() / gap < 40)) {
                return;
            }
            rangeStart = (targetNode.getY() - 5.0);
            rangeEnd = (targetNode.getY() + targetNode.getHeight() + 5.0);

            // guides from the center to the left border, then to the right border
            double xp = angle;
            while (true) {
                if (xp > targetNode.getX()) {
                    pathEditor.addGuide(new Overlay((byte) 1, (byte) 16, new Point2(xp,
                            disp), rangeStart, rangeEnd, targetNode, 0.01));
                    xp -= gap;
                    if (flag) {
                        break;
                    }
                    continue;
                }
                xp = angle + gap;
                break;
            }

            do {
                if (!(xp < (targetNode.getX() + targetNode.getWidth()))) {
                    return;
                }
                pathEditor.addGuide(new Overlay((byte) 1, (byte) 16, new Point2(xp,
                        disp), rangeStart, rangeEnd, targetNode, 0.01));
                xp += gap;
            } while (!flag);
        }

        // Rows from the centre up to the top border, then downward. With y=0, height 60 and gap 20
        // this gives y = 30, 10, then 50.
        gap = pathEditor.getGuideGap();

        if (gap > 0 && targetNode.getHeight() / gap < 40) {
            rangeStart = (targetNode.getX() - 5.0);
            rangeEnd = (targetNode.getX() + targetNode.getWidth() + 5.0);

            // guides from the center to the top border, then to the bottom border
            double yp = disp;
            while (true) {
                if (yp > targetNode.getY()) {
                    pathEditor.addGuide(new Overlay((byte) 0, (byte) 16, new Point2(angle,
                            yp), rangeStart, rangeEnd, targetNode, 0.01));
                    yp -= gap;
                    if (flag) {
                        break;
                    }
                    continue;
                }
                yp = disp + gap;
                break;
            }

            do {
                if (!(yp < (targetNode.getY() + targetNode.getHeight()))) {
                    return;
                }
                pathEditor.addGuide(new Overlay((byte) 0, (byte) 16, new Point2(angle,
                        yp), rangeStart, rangeEnd, targetNode, 0.01));
                yp += gap;
            } while (!flag);
        }
    }

    protected AbstractEdge getMirroredRealizer(AbstractEdge realizer) {
        return realizer.getMirror();
    }

    protected NodeRealizer getPartner(NodeRealizer node) {
        return node.getPartner();
    }

    /**
     * Tiny, invisible node that serves as the free end of the preview edge.
     */
    protected NodeRealizer createDummyNode(double x, double y) {
        DummyNode node = new DummyNode();
        node.setSize(0.1, 0.1);
        node.setVisible(false);
        node.setLocation(x, y);
        node.setMode((byte) 0);

        return node;
    }

    /**
     * Replaces the candidate overlay. Its bounds are the node grown by 10 on every side and
     * unioned with a 20x20 box around each candidate, which covers the 6x6 handles. A node at
     * (100,100) sized 40x30 gives (90,90,60,50), and a candidate at (200,115) stretches this to
     * x=210.
     */
    private void updatePathHighlight(NodeRealizer node, Edge h) {
        boolean flag = NodeRealizer.flag;
        activeView.getGraphView();

        if (previewOverlay != null) {
            activeView.removeLayer(previewOverlay);
        }

        double space = activeView.getSnapRange();
        // A non-positive snap range from the view falls back to 20.
        if (space <= 0.0) {
            space = 20.0;
        }

        pathPoints = computePathPoints(node.getNode(), h, space);

        Rectangle2D.Double rect = new Rectangle2D.Double(node.getX() - 10, node.getY() - 10,
                node.getWidth() + 20, node.getHeight() + 20);

        ObjectCursor list = pathPoints.cursor();

        while (list.hasNext()) {
            Point2 p = (Point2) list.current();
            rect.add(new Rectangle2D.Double(p.x - 10, p.y - 10, 20, 20));

            list.advance();

            if (flag)
                return;

            if (flag)
                break;
        }

        previewOverlay = new PathPreview(pathPoints, rect, node.getNode(), h);

        activeView.addLayer(previewOverlay);

        activeView.repaint();
    }

    /**
     * Returns one of three candidate sets. Without simple routing it uses the centre, border
     * crossings and start point. With route finding it uses the node's port locations. Otherwise
     * it asks the node realizer for its points within the given space.
     */
    protected CandidateList computePathPoints(Node2 node, Edge realizer, double space) {
        if (!simpleRouting) {
            return computeSnapPoints(node, realizer);
        }

        if (isRouteFinding()) {
            return computeRoutedPoints(node, realizer);
        }
        return (activeView.getGraphView().getRealizer(node).getPointsWithin(space));
    }

    /**
     * Collects the location of every port of the node; a node without ports yields an empty list.
     */
    private CandidateList computeRoutedPoints(Node2 node, Edge h) {
        boolean flag = NodeRealizer.flag;
        CandidateList points = new CandidateList();

        NodeRealizer r = activeView.getGraphView().getRealizer(node);

        if (r.getPortCount() > 0) {
            for (Iterator it = r.portIterator(); it.hasNext();) {
                if (flag) {
                    return points;
                }

                points.add(((NodePort) it.next()).getLocation());

                if (flag) {
                    break;
                }
            }
        }
        return points;
    }

    /**
     * When the node contains its own centre, adds the centre plus the crossings of four rays cast
     * from it to 10 units past each side. intersectsSegment writes each crossing into sp. The
     * start point is added only when this node is still the edge's end node on the grabbed side.
     */
    protected CandidateList computeSnapPoints(Node2 node, Edge h) {
        CandidateList points = new CandidateList();

        NodeRealizer r = activeView.getGraphView().getRealizer(node);

        double targetX = r.getCenterX();
        double targetY = r.getCenterY();

        if (r.contains(targetX, targetY)) {
            points.add(new Point2(targetX, targetY));

            Point2D.Double sp = new Point2D.Double();

            if (r.intersectsSegment(targetX, targetY, r.getX() - 10.0, targetY, sp)) {
                points.add(new Point2(sp.x, sp.y));
            }

            if (r.intersectsSegment(targetX, targetY, r.getX() + r.getWidth() + 10.0, targetY, sp)) {
                points.add(new Point2(sp.x, sp.y));
            }

            if (r.intersectsSegment(targetX, targetY, targetX, r.getY() - 10.0, sp)) {
                points.add(new Point2(sp.x, sp.y));
            }

            if (r.intersectsSegment(targetX, targetY, targetX, r.getY() + r.getHeight() + 10.0, sp)) {
                points.add(new Point2(sp.x, sp.y));
            }
        }

        if (atSourceEnd) {
            if (h.getSourceNode() == node) {
                points.add(startPoint);
            }
        } else {
            if (h.getTargetNode() == node) {
                points.add(startPoint);
            }
        }
        return points;
    }

    /**
     * Does nothing without an active grab. In segment mode the target switches only when a
     * different node is under the cursor. The repaint then covers the union of the old and new
     * overlay bounds so stale handles are erased. Outside segment mode the candidates are rebuilt
     * every drag.
     */
    public void onLeftDrag(double x, double y) {
        if (sourceNode != null) {
            if (isSegmentMode()) {

                Node2 target = findNodeAt(x, y);
                if (target != null && target != targetNode.getNode()) {
                    targetNode = activeView.getGraphView().getRealizer(target);

                    Rectangle bounds = previewOverlay.getBounds();
                    updatePathHighlight(targetNode, sourceNode.getOwner().getEdge());

                    bounds.add(previewOverlay.getBounds());
                    activeView.repaintRegion(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds
                            .getHeight());
                    if (NodeRealizer.flag) {
                        updatePathHighlight(targetNode, sourceNode.getOwner().getEdge());

                    }

                }
            } else {

                updatePathHighlight(targetNode, sourceNode.getOwner().getEdge());

            }

            lastMouseX = x;
            lastMouseY = y;

            // Because ^ binds tighter than !, snapping is forced when the modifier is up and
            // snapping is not inverted, or when it is down and snapping is inverted.
            Point2 m = resolvePoint(x, y, hasModifier(dragEvent), !isModifierDown(dragEvent) ^ invertedSnapping);
            x = m.x;
            y = m.y;

            lastMouseX = x;
            lastMouseY = y;

            updateRouting(x, y);

            activeView.repaint();
        }
    }
    
    /**
     * Chooses the point by priority. A forced call returns the nearest candidate at any distance.
     * A start call returns the raw point. Otherwise it tries the nearest candidate within snap
     * distance, then the active SnapController, then snapPoint around the target node, and finally
     * the raw point.
     */
    protected Point2 resolvePoint(double x, double y, boolean start, boolean force) {
        Point2 k;

        if (force) {
            if (pathEditor.isActive()) {
                pathEditor.finish();
            }

            // Passing Double.MAX_VALUE also skips the zoom scaling in nearestAnchor, so every
            // candidate counts.
            hoverPoint = nearestAnchor(x, y, Double.MAX_VALUE);

            return hoverPoint != null ? hoverPoint : new Point2(x, y);
        }

        hoverPoint = null;
        if (start) {
            if (pathEditor.isActive()) {
                pathEditor.finish();
            }
            return new Point2(x, y);
        }

        k = nearestAnchor(x, y, snapDistance);

        if (k != null) {
            return hoverPoint = k;
        }

        if (pathEditor.isActive()) {
            Point2 p = pathEditor.snap(new Point2(x, y));

            x = p.x;
            y = p.y;

            return p;
        }

        double dist = snapDistance / activeView.getZoom();

        if (avoidingObstacles) {
            return snapPoint(x, y, dist, targetNode, anchorPoint);
        } else
            return new Point2(x, y);
    }

    /**
     * Linear scan that keeps the closest point strictly under the limit, so on ties the earlier
     * point wins. It returns null for an empty list or when nothing is near enough. At zoom 2 a
     * limit of 10 becomes 5; points at distances 3 and 4 then return the first.
     */
    private Point2 nearestAnchor(double x, double y, double maxDist) {
        boolean flag = NodeRealizer.flag;
        Point2 cp = new Point2(x, y);
        Point2 nodeA = null;

        double maxDistance = maxDist;

        if (maxDistance < Double.MAX_VALUE) {
            maxDistance /= activeView.getZoom();
        }

        for (ObjectCursor list = pathPoints.cursor(); list.hasNext();) {
            Point2 p = (Point2) list.current();
            if (flag) {
                nodeA = cp;
                if (flag) {
                    return nodeA;
                }
            } else {
                double d = Point2.distance(cp, p);
                if (d < maxDistance) {
                    maxDistance = d;
                    nodeA = p;
                }
                list.advance();
                if (flag) {
                    break;
                }
            }
        }

        return nodeA;
    }

    /**
     * The edge's current node on the grabbed side wins whenever it contains the point, even if
     * other nodes overlap it; only otherwise is a general hit test done.
     */
    protected Node2 findNodeAt(double x, double y) {
        if (atSourceEnd) {
            NodeRealizer srcRealizer = sourceNode.getOwner().getSourceRealizer();
            if (srcRealizer.contains(x, y))
                return sourceNode.getOwner().getEdge().getSourceNode();
        } else {
            NodeRealizer trgRealizer = sourceNode.getOwner().getTargetRealizer();
            if (trgRealizer.contains(x, y))
                return sourceNode.getOwner().getEdge().getTargetNode();
        }

        HitInfo hit = findCellAt(x, y);

        return hit.getNode();
    }

    protected HitInfo findCellAt(double x, double y) {
        return findCellByType(x, y, 4, true);
    }

    private boolean atSourceEnd;

    private boolean validRoute;

    /**
     * Targets the preview edge while the preview layer has one, otherwise the real edge in the
     * view model, and moves its source or target end to (x, y). With a valid route the adjacent
     * segment is then bent to follow.
     */
    protected void updateRouting(double x, double y) {
        boolean flag = NodeRealizer.flag;
        GraphView gv;
        AbstractEdge realizer;

        if (previewLayer.isEmpty()) {
            gv = getViewModel();
            realizer = sourceNode.getOwner();

            if (flag) {
                gv = previewLayer;
                realizer = previewLayer.getEdgeRealizer(previewLayer.getPreviewEdge());
            }
        } else {
            gv = previewLayer;
            realizer = previewLayer.getEdgeRealizer(previewLayer.getPreviewEdge());
        }

        if (atSourceEnd) {
            gv.setSourceBend(realizer.getEdge(), new Point2(x, y));
            if (flag) {
                gv.setTargetBend(realizer.getEdge(), new Point2(x, y));

            }
        } else {
            gv.setTargetBend(realizer.getEdge(), new Point2(x, y));
        }

        if (validRoute) {
            EdgeBendHelper.bendSegmentTo(activeView,
                    realizer, x, y, atSourceEnd);
        }
    }

    /**
     * Works in three steps. First it aligns each coordinate to the anchor when within maxD. Then
     * it probes maxD back toward the anchor, and failing that maxD forward, looking for a change
     * in containment, which means the node border lies between. Last, it refuses an alignment that
     * pushed an inside point out of the node.
     */
    private Point2 snapPoint(double x, double y, double maxD, NodeRealizer node, Point2 anchor) {
        double nx, ny;
        Point2 ip = null;
        boolean isInside = node.contains(x, y);
        double ox = x, oy = y;

        if (snappingToBend) {
            // With maxD 10 and anchor (100,50), the point (104,80) becomes (100,80).
            double anchorDist = Math.abs(anchor.x - x);

            if (anchorDist < maxD) {
                x = anchor.x;
            }

            anchorDist = Math.abs(anchor.y - y);
            if (anchorDist < maxD) {
                y = anchor.y;
            }
        }

        if (avoidingObstacles) {
            double vx = x - anchor.x;
            double vy = y - anchor.y;
            double distA = Math.sqrt(vx * vx + vy * vy);

            if (distA > 0) {
                // The variable outside is true when the node contains (x, y).
                boolean outside = node.contains(x, y);
                nx = x - maxD * vx / distA;
                ny = y - maxD * vy / distA;

                // Worked case: anchor (100,0), point (100,95), node spanning y 100..160, maxD 10.
                // The back probe (100,85) is also outside, so the forward probe (100,105) is
                // tried. It lies inside, and the crossing between the two points becomes the
                // result.
                if (node.contains(nx, ny) != outside) {
                    Point2D.Double sp = new Point2D.Double();
                    if (outside) {
                        if (node.intersectsSegment(x, y, nx, ny, sp)) {
                            ip = new Point2(sp.x, sp.y);
                        }
                    } else {
                        if (node.intersectsSegment(nx, ny, x, y, sp)) {
                            ip = new Point2(sp.x, sp.y);
                        }
                    }
                } else {
                    nx = x + maxD * vx / distA;
                    ny = y + maxD * vy / distA;

                    if (node.contains(nx, ny) != outside) {
                        Point2D.Double sp = new Point2D.Double();

                        if (outside) {
                            if (node.intersectsSegment(x, y, nx, ny, sp)) {
                                ip = new Point2(sp.x, sp.y);
                            }
                        } else if (node.intersectsSegment(nx, ny, x, y, sp)) {
                            ip = new Point2(sp.x, sp.y);
                        }
                    }
                }
            }
        }

        // Returns the unaligned point when the point started inside the node and alignment alone
        // moved it out.
        if (ip == null && isInside && (ox != x || oy != y)) {
            if (!node.contains(x, y)) {
                return new Point2(ox, oy);
            }
        }

        return ip != null ? ip : new Point2(x, y);
    }

    protected boolean isValidRoute(Edge h) {
        return EditMode.isRoutedHit(h, getViewModel());
    }

    /**
     * With live update this is a plain left release. Otherwise the edge is moved with the start
     * flag equal to invertedSnapping, the opposite of onLeftRelease.
     */
    public void onLeftReleaseAlt(double x, double y) {
        if (liveUpdate) {
            onLeftRelease(x, y);
            if (!NodeRealizer.flag) {
                return;
            }
        }

        moveEdge(x, y, invertedSnapping);
    }

    /**
     * Undoes everything onLeftPress set up: snapping, cursor, edit mode, overlay, editing flag,
     * graph listener and property listener. The interactions are then refreshed.
     */
    private void resetState() {
        if (pathEditor != null) {
            pathEditor.reset();
        }

        activeView.setCursor(getDefaultCursor());
        activeView.setEditMode(0);
        activeView.removeLayer(previewOverlay);
        previewOverlay = null;
        setEditing(false);

        GraphView view = getViewModel();

        if (graphListener != null) {
            view.removeGraphListener(graphListener);

            graphListener = null;
        }

        activeView.removePropertyChangeListener("Graph2D", propertyListener);

        view.updateInteractions();

    }

    /**
     * Only acts in segment mode and when targetNode differs from the edge's current node on the
     * grabbed end. reconnectEdge gets the new source first and the new target second, with the
     * other end kept. For an edge the reconnector manages, its stored node is read before
     * unmanage. The edge is reassigned afterwards only when that node differs from the kept end.
     */
    private void applyPendingChanges() {
        boolean flag = NodeRealizer.flag;
        if (isSegmentMode()) {
            GraphView graph2D = getViewModel();
            EdgeReconnector reconnector = graph2D.getPaintContext();

            Edge h = sourceNode.getOwner().getEdge();

            if (atSourceEnd) {

                if (sourceNode.getOwner().getSourceRealizer() == targetNode) {
                    return;
                } else {
                    Node2 value = targetNode.getNode(), oldReference = h.getTargetNode();

                    if (reconnector != null && reconnector.isManaged(h)) {
                        Node2 n;

                        n = reconnector.getManagedSource(h);

                        graph2D.reconnectEdge(h, value, oldReference);
                        reconnector.unmanage(h);
                        if (n != oldReference) {
                            reconnector.reassign(h, value, n);
                            if (flag) {
                                graph2D.reconnectEdge(h, value, oldReference);
                            }
                        }
                    } else {
                        graph2D.reconnectEdge(h, value, oldReference);
                    }

                    onBendsChanged(h);
                    if (!flag)
                        return;
                }
            }

            if (sourceNode.getOwner().getTargetRealizer() == targetNode) {
                return;
            } else {
                Node2 newValue = targetNode.getNode(), oldValue = h.getSourceNode();

                if (reconnector != null && reconnector.isManaged(h)) {
                    Node2 n;
                    n = reconnector.getManagedTarget(h);

                    graph2D.reconnectEdge(h, oldValue, newValue);
                    reconnector.unmanage(h);

                    // if that managed target is different then our own oldValue node
                    if (n != oldValue) {
                        reconnector.reassign(h, n, newValue);
                        if (flag) {
                            graph2D.reconnectEdge(h, oldValue, newValue);
                        }
                    }
                } else {
                    graph2D.reconnectEdge(h, oldValue, newValue);
                }

                onBendsChanged(h);
            }
        }
    }

    /**
     * Right-button releases reuse the left-button paths.
     */
    public void onRightReleaseDefault(double x, double y) {
        onLeftRelease(x, y);
    }

    public void onRightRelease(double x, double y) {
        onLeftReleaseAlt(x, y);
    }

    public void onLeftRelease(double x, double y) {
        moveEdge(x, y, !invertedSnapping);
    }

    /**
     * Both updateRouting calls are needed. The first moves the preview or real end. After
     * commitBends has copied the bends and emptied the preview layer, the second sets the end on
     * the real edge. The cleanup after the if block runs even without a grab.
     */
    private void moveEdge(double x, double y, boolean start) {
        if (sourceNode != null) {
            Point2 p = resolvePoint(x, y, hasModifier(releaseEvent), start);

            x = p.x;
            y = p.y;

            updateRouting(x, y);
            applyPendingChanges();
            commitBends();
            updateRouting(x, y);

            attachToNode(sourceNode, x, y);

            resetState();
        }

        if (layerAttached) {
            getViewModel().endSegmentEdit();
            layerAttached = false;
        }

        if (isEditing())
            setEditing(false);

        cancel();
    }

    /**
     * Hook called after each reconnection; empty here.
     */
    protected void onBendsChanged(Edge e) {
    }

    /**
     * Only in the mode where candidates are port locations does the port at the drop point on
     * targetNode take the edge. It takes it as source realizer at the source end and as target
     * realizer otherwise.
     */
    protected void attachToNode(Port p1, double x, double y) {
        if (isSimpleRouting() && isRouteFinding()) {
            AbstractEdge oe = p1.getOwner();

            NodePort p = findPathAt(x, y);
            if (p != null) {
                if (atSourceEnd) {
                    p.setRealizer(oe);
                    if (!NodeRealizer.flag)
                        return;
                }
                p.setTargetRealizer(oe);
            }
        }
    }

    private NodePort findPathAt(double x, double y) {
        return NodePort.portAt(targetNode, x, y);
    }

    /**
     * Copies the preview bends by index, moving the existing bends and appending missing ones.
     * Real bends beyond the preview count stay. With 3 preview bends and 1 real bend, bend 0 moves
     * and two are added. Auto-routing is restored and the preview layer is removed and emptied.
     */
    private void commitBends() {
        boolean flag = NodeRealizer.flag;
        if (!previewLayer.isEmpty()) {
            AbstractEdge hint = previewLayer.getEdgeRealizer(previewLayer.getPreviewEdge());

            for (int i = 0; true; i++) {
                if (i >= hint.getBendCount()) {
                    break;
                }

                Bend b = hint.getBend(i);
                if (flag) {
                    break;
                }
                if (currentRealizer.getBendCount() <= i) {
                    currentRealizer.addBend(b.getX(), b.getY());

                    if (flag) {
                        currentRealizer.getBend(i).setLocation(b.getX(), b.getY());
                    }
                } else {
                    currentRealizer.getBend(i).setLocation(b.getX(), b.getY());
                }
            }

            currentRealizer.setAutoRoute(true);

            activeView.removeLayer(previewLayer);
            previewLayer.clear();
        }
    }

    /**
     * The snap state mirrors onLeftDrag's forced-snapping test, and live update makes it always
     * true. A handle is marked when it is the point last chosen by nearestAnchor.
     */
    protected void paintHandleAt(Graphics2D g, Point2 p, Node2 node, Edge h) {
        drawHandle(g, p, node, h, isLiveUpdate() || !isModifierDown(dragEvent) ^ invertedSnapping, p
                .equals(hoverPoint));
    }

    /**
     * Snapping handles are green when marked and red otherwise. Non-snapping handles are gray, or
     * are skipped entirely when snapping is inverted. Each is a 6x6 circle centred on the point
     * with a black outline.
     */
    protected void drawHandle(Graphics2D g, Point2 p, Node2 node, Edge h, boolean snap, boolean mark) {
        boolean flag = NodeRealizer.flag;

        if (snap) {
            if (mark) {
                g.setColor(Color.green);
            }
            if (!mark || flag) {
                g.setColor(Color.red);
            }
        }
        if (!snap || flag) {
            if (invertedSnapping)
                return;

            g.setColor(Color.gray);
        }

        handleShape.setFrame(p.getX() - 3.0, p.getY() - 3.0, 6.0, 6.0);

        g.fill(handleShape);
        g.setColor(Color.black);
        g.draw(handleShape);
    }

    public boolean isLiveUpdate() {
        return liveUpdate;
    }

    private boolean liveUpdate = true;

    public void setLiveUpdate(boolean set) {
        liveUpdate = set;
    }

    /**
     * Ends an edit by releasing at the last resolved position, as if the mouse were let go there.
     */
    public void stopEditing() throws UnsupportedOperationException
    {
        if (isEditing())
            onLeftRelease(lastMouseX, lastMouseY);
    }

    protected void paintSelectedNode(Graphics2D g, NodeRealizer r) {
        paintNodeOutline(g, r);
    }

    static void paintNodeOutline(Graphics2D g, NodeRealizer r) {
        paintOutline(g, (int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }

    /**
     * Draws the brackets at offsets 5 and 3 in black with 4 in white between them. This yields a
     * three-line corner mark, and the caller's colour is restored afterwards.
     */
    static void paintOutline(Graphics2D g, int x, int y, int w, int h) {
        Color old = g.getColor();
        g.setColor(Color.black);
        drawCornerMarks(g, x, y, w, h, 5);
        drawCornerMarks(g, x, y, w, h, 3);

        g.setColor(Color.white);
        drawCornerMarks(g, x, y, w, h, 4);

        g.setColor(old);
    }

    /**
     * Draws an L-shaped bracket at each corner, d pixels outside the box, with both arms d pixels
     * long.
     */
    private static void drawCornerMarks(Graphics2D g, int x, int y, int w, int h, int d) {
        g.drawLine(x - d, y - d, x, y - d);
        g.drawLine(x - d, y - d, x - d, y);

        g.drawLine(x + w + d, y - d, x + w, y - d);
        g.drawLine(x + w + d, y - d, x + w + d, y);

        g.drawLine(x - d, y + h + d, x, y + h + d);
        g.drawLine(x - d, y + h + d, x - d, y + h);

        g.drawLine(x + w + d, y + h + d, x + w, y + h + d);
        g.drawLine(x + w + d, y + h + d, x + w + d, y + h);

    }

    /**
     * Returns an empty rectangle when there is no target node.
     */
    private Rectangle2D getSelectedBounds() {
        Rectangle2D b = new Rectangle2D.Double();
        if (targetNode != null)
            targetNode.copyBounds(b);

        return b;
    }

    public Cursor getEditCursor() {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    public Cursor getDefaultCursor() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    /**
     * A GraphView used as a paint layer; it draws only the preview edge.
     */
    final static class PreviewLayer extends GraphView implements Drawable {

        public void draw(Graphics2D gr) {
            AbstractEdge er = getEdgeRealizer(getPreviewEdge());

            er.draw(gr);
        }

        public Rectangle getBounds() {
            return getGraphBounds();
        }

    }

    /**
     * Inner class, so it reads the tool's live hoverPoint, targetNode and flags at paint time
     * rather than copies.
     */
    class PathPreview implements Drawable {

        CandidateList anchors;

        Rectangle2D rect;

        Edge realizerOwner;

        Node2 ownerNode;

        PathPreview(CandidateList points, Rectangle2D rect, Node2 ownerNode, Edge realizerOwner) {
            anchors = points;
            this.rect = rect;
            this.ownerNode = ownerNode;
            this.realizerOwner = realizerOwner;
        }

        public void draw(Graphics2D gr) {
            boolean flag = NodeRealizer.flag;
            for (ObjectCursor it = anchors.cursor(); it.hasNext();) {

                Point2 p = (Point2) it.current();

                paintHandleAt(gr, p, ownerNode, realizerOwner);

                it.advance();

                if (flag)
                    return;

                if (flag)
                    break;
            }

            if (highlightingTarget && targetNode != null) {
                paintSelectedNode(gr, targetNode);
            }
        }

        /**
         * Adds the target node's bounds only when the outline is painted.
         */
        public Rectangle getBounds() {
            if (highlightingTarget && targetNode != null) {
                return rect.getBounds().createUnion(getSelectedBounds()).getBounds();
            } else {
                return rect.getBounds();
            }
        }
    }

}
