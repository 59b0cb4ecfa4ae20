/*
 * Handles drags of nodes over a Canvas. dragEnter reads the node from the transfer and records the
 * entry point in world coordinates as the anchor. When the controller's updatesEnabled or
 * dropEnabled is set, it also places a copy of the node in DragFeedback's graph as a preview, and
 * with dropEnabled it starts the shared snap context for that copy. dragOver moves the preview by
 * the pointer's offset from the anchor, snapped when dropEnabled. Both drop and dragExit tear down
 * the preview and snapping through endDrag, and drop passes the node and its final position to
 * DropSupport.dropNode.
 */
package app.layout3;

import app.geom.Point2;
import graph.transform.ArrayUtil;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

class DragDropHandler implements DropTargetListener
{
    /**
     * Preview copy in the feedback graph; it is set in dragEnter and moved by dragOver.
     */
    private DiagramNode target;
    private final DropSupport controller;
    /**
     * The preview's center at dragEnter. Later positions are this point plus the pointer's offset
     * from the anchor.
     */
    private Point2D.Double currentPoint;
    private Point2D.Double anchor;
    private Callback layer;
    private DragFeedback feedback;
    private final Canvas view;
    
    public DragDropHandler(final DropSupport controller, final Canvas viewer) {
        this.controller = controller;
        this.view = viewer;
        this.anchor = new Point2D.Double();
        this.layer = new Callback(viewer);
        this.feedback = new DragFeedback(this);
        this.layer.addDrawable(this.feedback);
        this.layer.addDrawable(DropSupport.getSnapContext(controller).getDrawable());
        this.currentPoint = new Point2D.Double();
    }
    
    @Override
    public void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
        DiagramNode fetchTransferableOf;
        // An InvalidDnDOperationException while reading the data counts as a transfer with no
        // node, so the drag is neither accepted nor previewed.
        try {
            fetchTransferableOf = this.controller.findNodeFromTransfer(DropSupport.fetchTransferableOf(this.controller, dropTargetDragEvent));
        }
        catch (final InvalidDnDOperationException ex) {
            fetchTransferableOf = null;
        }
        if (fetchTransferableOf != null) {
            this.updateDropAction(dropTargetDragEvent);
            final Point location = dropTargetDragEvent.getLocation();
            this.anchor.x = this.view.toWorldX(location.x);
            this.anchor.y = this.view.toWorldY(location.y);
            if (this.controller.updatesEnabled || this.controller.dropEnabled) {
                // a copy of the dragged node is shown as preview while dragging
                final Graph model = this.feedback.model;
                model.clear();
                // The copy is centered on the entry point, so the preview starts under the
                // pointer.
                final DiagramNode target = fetchTransferableOf.duplicate();
                target.setCenter(this.anchor.x, this.anchor.y);
                this.target = model.getNodeRealizer(model.addNode(target));
                this.currentPoint.x = this.target.getCenterX();
                this.currentPoint.y = this.target.getCenterY();
                if (DiagramNode.debugFlag) {
                    this.currentPoint.x = this.anchor.x;
                    this.currentPoint.y = this.anchor.y;
                }
            }
            else {
                // Without a preview, the offset formula starts from the anchor itself, so
                // positions equal the pointer position.
                this.currentPoint.x = this.anchor.x;
                this.currentPoint.y = this.anchor.y;
            }
            if (this.controller.updatesEnabled) {
                this.view.addDrawable(this.feedback);
            }
            if (this.controller.dropEnabled) {
                final ArrayList list = new ArrayList(1);
                list.add(this.target.getDrawing());
                DropSupport.getSnapContext(this.controller).setView(this.view);
                // The preview's drawing is the single moved item, with empty collections for the
                // other three arguments, and its current bounds frame the movement for snapping.
                DropSupport.getSnapContext(this.controller).initializeMovement(new Point2(this.anchor.x, this.anchor.y), list, Collections.emptyList(), Collections.emptySet(), ArrayUtil.fromRectangle(new Rectangle2D.Double(this.target.getX(), this.target.getY(), this.target.getWidth(), this.target.getHeight())));
                this.layer.repaint();
            }
        }
    }
    
    /**
     * Accepts copy or move (value 3) when the node flavor is offered and rejects the drag
     * otherwise. It is called on enter, on every dragOver and on each action change.
     */
    private void updateDropAction(final DropTargetDragEvent dropTargetDragEvent) {
        final boolean debug = DiagramNode.debugFlag;
        if (this.hasSupportedFlavor(dropTargetDragEvent)) {
            dropTargetDragEvent.acceptDrag(3);
            if (!debug) {
                return;
            }
        }
        dropTargetDragEvent.rejectDrag();
    }
    
    /**
     * Matching is by reference, so only the DataFlavor object returned by
     * DropSupport.getNodeFlavor counts.
     */
    private boolean hasSupportedFlavor(final DropTargetDragEvent dropTargetDragEvent) {
        final boolean debug = DiagramNode.debugFlag;
        final DataFlavor[] currentDataFlavors = dropTargetDragEvent.getCurrentDataFlavors();
        for (int i = 0; i < currentDataFlavors.length; ++i) {
            if (currentDataFlavors[i] == DropSupport.getNodeFlavor()) {
                return true;
            }
            if (debug) {
                break;
            }
        }
        return false;
    }
    
    @Override
    public void drop(final DropTargetDropEvent dropTargetDropEvent) {
        final boolean debug = DiagramNode.debugFlag;
        final Point location = dropTargetDropEvent.getLocation();
        final double f = this.view.toWorldX(location.x);
        final double g = this.view.toWorldY(location.y);
        Point2 point;
        if (this.controller.dropEnabled) {
            // The snapped point is taken before endDrag cleans up the snap context that dragEnter
            // set up.
            point = DropSupport.getSnapContext(this.controller).snapPoint(new Point2(f, g));
            if (debug) {
                point = new Point2(f, g);
            }
        }
        else {
            point = new Point2(f, g);
        }
        this.endDrag();
        try {
            final DiagramNode nodeFromTransfer = this.controller.findNodeFromTransfer(dropTargetDropEvent.getTransferable());
            if (nodeFromTransfer != null) {
                // Without a preview or snapping, the raw pointer position is used.
                double n = f;
                double n2 = g;
                if (this.controller.updatesEnabled || this.controller.dropEnabled) {
                    // Keeps the preview's offset. With currentPoint (100, 50), anchor (100, 50)
                    // and a snapped point of (130, 45), the node is dropped at (130, 45).
                    n = this.currentPoint.x + point.x - this.anchor.x;
                    n2 = this.currentPoint.y + point.y - this.anchor.y;
                    if (debug) {
                        n = f;
                        n2 = g;
                    }
                }
                dropTargetDropEvent.dropComplete(this.controller.dropNode(this.view, nodeFromTransfer, n, n2));
                if (!debug) {
                    return;
                }
            }
            // A transfer with no node ends the drop as failed.
            dropTargetDropEvent.dropComplete(false);
        }
        catch (final RuntimeException ex) {
            // The drop is marked failed before rethrowing, so the drag operation still gets its
            // completion.
            dropTargetDropEvent.dropComplete(false);
            throw ex;
        }
    }
    
    /**
     * Removes the preview from the view and refreshes the graph's views. The snap context is
     * cleaned and the layer repainted only when dropEnabled, matching where dragEnter started it.
     */
    private void endDrag() {
        this.view.removeDrawable(this.feedback);
        this.view.getGraph().updateViews();
        if (this.controller.dropEnabled) {
            DropSupport.getSnapContext(this.controller).cleanUp();
            this.layer.repaint();
        }
    }
    
    @Override
    public void dragExit(final DropTargetEvent dropTargetEvent) {
        this.endDrag();
    }
    
    @Override
    public void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
        this.updateDropAction(dropTargetDragEvent);
    }
    
    @Override
    public void dragOver(final DropTargetDragEvent dropTargetDragEvent) {
        // The preview follows the pointer only when updatesEnabled; the drop action is
        // re-evaluated on every call regardless.
        if (this.controller.updatesEnabled) {
            final Point location = dropTargetDragEvent.getLocation();
            final double f = this.view.toWorldX(location.x);
            final double g = this.view.toWorldY(location.y);
            Point2 point;
            if (this.controller.dropEnabled) {
                point = DropSupport.getSnapContext(this.controller).snapPoint(new Point2(f, g));
                if (DiagramNode.debugFlag) {
                    point = new Point2(f, g);
                }
            }
            else {
                point = new Point2(f, g);
            }
            // Moves the preview by the pointer's offset from the anchor. With anchor (40, 40),
            // currentPoint (42, 40) and a pointer snapped to (55, 38), the new center is (57, 38).
            this.target.setCenter(this.currentPoint.x + point.x - this.anchor.x, this.currentPoint.y + point.y - this.anchor.y);
            this.layer.repaint();
        }
        this.updateDropAction(dropTargetDragEvent);
    }
}
