/*
 * Drags one end of an edge onto a candidate point of a node. A press hit-tests for a handle,
 * decides which end is held, and shows the node's candidate points as an overlay; in adding mode
 * it also opens a diagram edit and shows a preview edge between a hidden probe node and a stub.
 * Drags move the held end and track the nearest point, and in adding mode they switch to any node
 * the mouse enters. Release or cancel snaps and reconnects through finishDrag, or, with snapping
 * off, only reconnects; either way an edit begun at press is ended.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EditList;
import com.welneria.obf.graph.base.ItemCursor;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.geom.Point2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * <p>This tool drags the end of an edge onto one of the candidate points of a node.
 */
public class PointDragTool extends Tool {
    /**
     * Last mouse position seen; cancelDrag finishes the drag there.
     */
    double lastX, lastY;
    /**
     * Handle picked at press; mouseDragged and finishDrag do nothing while it is null, and
     * finishDrag clears it.
     */
    protected PortHandle dragHandle;
    PointsOverlay overlay;
    protected EditList points;
    /**
     * Cell state whose points are offered; set at press from the held end, and in adding mode
     * changed to any other node the mouse enters.
     */
    CellState targetState;
    BaseEdge baseEdge;
    private boolean snapEnabled = true;
    /**
     * True when the held handle is the edge's target handle, so moves and reconnects act on the
     * target end rather than the source.
     */
    private boolean reversed;
    private boolean addingPoint;
    /**
     * Scratch diagram for the probe node, stub node and their edge; it is filled only in adding
     * mode, so isEmpty() tells the release code whether that mode was used for this drag.
     */
    private OverlaySelection selection = new OverlaySelection();
    private Node newNode;
    /**
     * Set only when the press called beginEdit, so endEdit runs once for that edit and not
     * otherwise.
     */
    private boolean editStarted;
    /**
     * Point closest to the mouse after the last drag; its marker is drawn green.
     */
    private Point2 nearest;
    private final Ellipse2D marker = new Ellipse2D.Double();

    public PointDragTool(Editor editor) {
        super(editor);
    }

    public PointDragTool() {
    }

    public boolean isAddingPoint() {
        return addingPoint;
    }

    public void setAddingPoint( boolean dir) {
        addingPoint  = dir;
    }

	protected ArrowStyle hitTest( double mouseX, double mouseY ) {
        return new ArrowStyle(getDiagram(), mouseX, mouseY, false, 0, 1,
                2, 3, 4, 5);
    }

    /**
     * A miss finishes the tool at once; a hit sets up all per-drag state below.
     */
    public void mousePressed(double x, double y) {
        ArrowStyle hit = hitTest(x,y);

        if ( hit.isHit() ) {
          Diagram diagram = getDiagram();
            setDragging(true);
            dragHandle = hit.getHandle();

            // prefer a hit handle that is the source handle of its owner
            for( ItemCursor hi = hit.getHandles();
                    hi.hasNext(); hi.next() ) {
                // Every hit handle is cast to PortHandle, so the hit test has to report only port
                // handles.
                PortHandle handle = (PortHandle)hi.current();
                if (handle == handle.getOwner().getSourceHandle()) {
                    dragHandle = handle;
                    break;
                }
            }

            lastX = x;
            lastY = y;
            baseEdge = dragHandle.getOwner();
            Edge he = baseEdge.getEdge();

            editStarted = false;
            selection.clear();
            boolean adding = isAddingPoint();
            if ( adding ) {
                // The edit opened here stays open until finishDrag or the non-snapping release
                // ends it.
                diagram.beginEdit();
                editStarted = true;
                editor.addOverlay(selection);
            }
            diagram.applyEdits( new EdgeList( he ).toEdits() );

            // refetch the owner after applying the edits
            baseEdge = dragHandle.getOwner();
            // Holding the target handle marks the drag reversed; the preview edge then starts at
            // the probe, while in the other branch it ends at it.
            if ( dragHandle == baseEdge.getTargetHandle() ) {
                reversed = true;
                targetState = baseEdge.getTargetState();
                if ( adding ) {
                    // set up probe node for retargeting
                    newNode = selection.addNode( createProbe(x,y+50) );
                    // set up a extra stub node for the adding edge
                    Node stubNode = selection.addNode(stubOf(baseEdge.getSourceState()));
                    Edge edge = selection.addEdge( newNode, stubNode, oppositeOf(baseEdge) );
                    // set up initial representation
                    selection.getEdgeState(edge).getTargetHandle().moveBy(0,0);
                }
            } else {
                reversed = false;
                targetState = baseEdge.getSourceState();
                if ( adding ) {
                    // set up a extra stub node for the adding edge
                    Node stubNode = selection.addNode(stubOf(baseEdge.getTargetState()));
                    newNode = selection.addNode( createProbe(x,y+50) );
                    Edge edge = selection.addEdge( stubNode, newNode, oppositeOf(baseEdge) );
                    // set up initial representation
                    selection.getEdgeState(edge).getSourceHandle().moveBy(0,0);
                }
            }
            rebuildPoints(targetState, he);

            diagram.clearSelection();
            baseEdge.setHandleActive(true);
            // Routing is off while adding a point and is switched back on at release.
            baseEdge.setRouted( !adding );

            editor.setMode(1);

            editor.setCursor(getMoveCursor());
        }
        else
            finish();
    }

    protected BaseEdge oppositeOf(BaseEdge edge) {
        return edge.getOpposite();
    }

    protected CellState stubOf(CellState state) {
        return state.getStub();
    }

    /**
     * An invisible 0.1 by 0.1 state centred on (x,y); it starts 50 units below the press and
     * moveHeldPoint then keeps it on the mouse.
     */
    protected CellState createProbe(double x, double y) {
        BasicCellState probe = new BasicCellState();
        probe.setSize(.1,.1);
        probe.setVisible(false);
        probe.setCenter(x, y);
        probe.setAnchor((byte)0);
        return probe;
    }

    /**
     * Only one points overlay is on the editor at a time, since the old one is removed before the
     * new one is added. A hit radius of zero or less falls back to 20.
     */
    private void rebuildPoints(CellState state, Edge he) {
        editor.getDiagram();
        if ( overlay != null )
            editor.removeOverlay(overlay);
        double r = editor.getHitRadius();
        if ( r <= 0 )
            r = 20;
        
        points = computePoints(state.getNode(), he, r);

        // The node padded by 10 on every side, grown to cover a 20 by 20 box around each point: a
        // 40x30 node at (100,100) gives (90,90,60,50), and a point at (200,120) widens it to
        // (90,90,120,50).
        Rectangle2D.Double rect = new Rectangle2D.Double(state.getX()-10, state.getY()-10, state.getWidth()+20, state.getHeight()+20);
        for( ItemCursor i = points.iterator(); i.hasNext(); i.next() ) {
            Point2 pt = (Point2)i.current();

            rect.add( new Rectangle2D.Double( pt.x-10, pt.y-10, 20, 20 ));
        }
        overlay = new PointsOverlay( points, rect, state.getNode(), he );
        editor.addOverlay(overlay);
        editor.refresh();
    }

    protected EditList computePoints(Node node, Edge he, double r) {
        return editor.getDiagram().getState(node).route(r);
    }

    /**
     * In adding mode points are rebuilt only when the mouse enters a node other than the current
     * target, repainting the union of old and new overlay bounds so old markers are erased;
     * otherwise they are rebuilt on every drag event.
     */
    public void mouseDragged(double x, double y) {
        if ( dragHandle != null ) {
            if ( isAddingPoint() ) {
                Node node = nodeAt(x, y);
                if ( node != null && node != this.targetState.getNode() ) {
                  targetState = editor.getDiagram().getState(node);
                    Rectangle rect = overlay.getBounds2();
                    rebuildPoints(targetState, dragHandle.getOwner().getEdge());
                    rect.add( overlay.getBounds2() );
                    editor.repaintRegion( rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight() );
                }
            }
            else
                rebuildPoints(targetState, dragHandle.getOwner().getEdge());

            lastX = x;
            lastY = y;
            moveHeldPoint(x, y);
            findNearestPoint(x, y);
            editor.refresh();
        }
    }

    /**
     * Linear scan; strict less-than keeps the first of equally near points, and an empty list
     * leaves nearest null.
     */
    private void findNearestPoint(double x, double y) {
        Point2 m = new Point2(x, y);
        nearest = null;
        double bestd = Double.MAX_VALUE;
        for( ItemCursor i = points.iterator(); i.hasNext(); i.next() ) {
            Point2 pt = (Point2)i.current();
            double d = Point2.distance(m, pt);
            if ( d < bestd ) {
                bestd = d;
                nearest = pt;
            }
        }
    }

    /**
     * The node already at the held end wins when it contains the mouse, even where other nodes
     * overlap; otherwise the diagram hit test decides and may give null.
     */
    protected Node nodeAt(double x, double y) {

        if ( reversed ) {
            if ( dragHandle.getOwner().getTargetState().contains(x, y) )
                return dragHandle.getOwner().getEdge().getTargetNode();
        }
        else {
            if ( dragHandle.getOwner().getSourceState().contains(x, y) )
                return dragHandle.getOwner().getEdge().getSourceNode();
        }

        return getDiagram().hitTest(x,y,false).getNode();
    }

    /**
     * In adding mode the probe node is centred on the mouse too, so the preview edge follows the
     * held end.
     */
    private void moveHeldPoint(double x, double y) {
        if ( reversed ) {
        Diagram diagram = getDiagram();
        diagram.moveTargetEnd(dragHandle.getOwner().getEdge(), new Point2(x, y));
        }
        else
        getDiagram().moveSourceEnd(dragHandle.getOwner().getEdge(), new Point2(x, y));
        if ( !selection.isEmpty() )
            selection.getState(newNode).setCenter(x,y);
        
    }

    /**
     * With snapping on, release is the same as finishDrag; otherwise the end stays exactly at the
     * release point.
     */
    public void mouseReleased(double x, double y) {
        if ( snapEnabled)
            finishDrag(x, y);
        else {
            if ( dragHandle != null ) {
                reconnectPoint();
                moveHeldPoint(x, y);
                editor.setCursor(getDefaultCursor());
                editor.setMode(0);
                editor.removeOverlay(overlay);
                if ( !selection.isEmpty() ) {
                    editor.removeOverlay(selection);
                    selection.clear();
                }
                setDragging(false);
                getDiagram().updateView();
            }

            baseEdge.setRouted(true);
            if ( editStarted ) {
                getDiagram().endEdit();
                editStarted = false;
            }
            finish();
        }
    }

    /**
     * Acts only in adding mode, and only when the chosen state differs from the one now at the
     * held end: the held end goes to targetState's node while the other end keeps its node.
     */
    private void reconnectPoint() {
        if ( isAddingPoint() )  {
            if ( reversed ) {
                if ( dragHandle.getOwner().getTargetState() != targetState )
                    getDiagram().reconnect( dragHandle.getOwner().getEdge(), targetState.getNode(), dragHandle.getOwner().getEdge().getSourceNode() );
            }
            else if ( dragHandle.getOwner().getSourceState() != targetState )
            getDiagram().reconnect( dragHandle.getOwner().getEdge(), dragHandle.getOwner().getEdge().getTargetNode(), targetState.getNode() );
        }
    }

    /**
     * Snaps whatever snapEnabled says: the handle moves by the offset of the nearest point from
     * targetState's centre, so centre (100,100) and point (120,90) give moveBy(20,-10).
     * Reconnecting follows the snap, then overlays and drag state are torn down.
     */
    public void finishDrag(double x, double y) {
        if ( dragHandle != null ) {
            moveHeldPoint(x,y);

            if ( points != null ) {
                // snap selected point to position
                Point2 m = new Point2(x, y);

                double bestd = Double.MAX_VALUE;
                Point2 best = null;
                for( ItemCursor i = points.iterator(); i.hasNext(); i.next() ) {
                    Point2 pt = (Point2)i.current();
                    double d = Point2.distance(m, pt);
                    if ( d < bestd ) {
                        bestd = d;
                        best = pt;
                    }
                }
                if ( best != null ) {
                    dragHandle.moveBy( best.getX() - targetState.getCenterX(), best.getY() - targetState.getCenterY());
                }
            }

            reconnectPoint();

            if ( !selection.isEmpty() ) {
                baseEdge.setRouted(true);
                editor.removeOverlay(selection);
                selection.clear();
            }

            editor.setCursor(getDefaultCursor());
            editor.setMode(0);
            editor.removeOverlay(overlay);
            overlay = null;
            dragHandle = null;
            setDragging(false);
            getDiagram().updateView();
        }
        // Outside the handle check so an edit begun at press is ended even if no handle is held
        // any more.
        if ( editStarted ) {
            getDiagram().endEdit();
            editStarted = false;
        }
        finish();
    }

    /**
     * Markers are live when snapping is on or the snap modifier is up; live ones are green for the
     * nearest point and red otherwise, gray when not live.
     */
    protected void paintPoint(Graphics2D g, Point2 m, Node node, Edge edge) {
        drawMarker(g, m, node, edge, isSnapEnabled() || !isModifierDown(SNAP_MODIFIER), m.equals(nearest));
    }

    /**
     * Invoked by paintPoint().  Subclasses may invoke to draw a point marker or override if they wish to have custom markers.
     * @param g Graphics2D
     * @param m marker point to draw
     * @param node encountered
     * @param edge being retargeted (dragging extreme)
     * @param snapEnabled whether snapping is active
     * @param nearestNode whether m is the point nearest to the mouse
     */
    protected void drawMarker(Graphics2D g, Point2 m, Node node, Edge edge, boolean snapEnabled, boolean nearestNode) {
        if ( snapEnabled ) {
            if ( nearestNode )
                g.setColor(Color.green);
            else
            g.setColor(Color.red);
        }
        else
          g.setColor( Color.gray );
        // A 6 by 6 circle centred on the point, filled and then outlined in black.
        marker.setFrame( m.getX()-3, m.getY()-3, 6, 6 );
        g.fill(marker);
        g.setColor(Color.black);
        g.draw(marker);
    }

    static class OverlaySelection extends Diagram implements Drawable {
        public void paint(Graphics2D g) {
            getEdgeState(getEdge()).paint(g);
        }

        public Rectangle getBounds2() {
            return computeBounds();
        }
    }

    /**
     * An inner class, so painting goes through the tool's overridable paintPoint; its bounds are
     * fixed when rebuildPoints builds it.
     */
    class PointsOverlay implements Drawable {
      EditList points;
        Rectangle2D bounds;
        Edge edge;
        Node node;

        PointsOverlay(EditList points, Rectangle2D rect, Node node, Edge edge ) {
            this.points = points;
            bounds = rect;
            this.node = node;
            this.edge = edge;
        }

        public void paint(Graphics2D g) {
            for( ItemCursor i = points.iterator(); i.hasNext(); i.next() ) {
                Point2 m = (Point2)i.current();
                paintPoint(g, m, node, edge);
            }
        }

        public Rectangle getBounds2() {
            return bounds.getBounds();
        }
    }

    public boolean isSnapEnabled() {
        return snapEnabled;
    }

    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    /**
     * Ends the drag through finishDrag at the last mouse position, so a cancelled drag still
     * snaps, reconnects and closes the edit.
     */
    public void cancelDrag() throws UnsupportedOperationException {
        if ( isDragging() )
             finishDrag(lastX, lastY);
    }

    public Cursor getMoveCursor() {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    public Cursor getDefaultCursor() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
