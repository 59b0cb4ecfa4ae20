/*
 * Handles drags of edges over a Canvas. While the controller's snap option is on, each drag event
 * hit-tests the pointer in world coordinates and puts the node under it into a DropFeedback, which
 * is drawn on the view and on a repaint layer. When the view's input handler holds an
 * EdgeCreator2, that tool decides which node counts as a target; otherwise any hit node is shown.
 * On drop the feedback is removed, and the edge read from the transferable is handed to
 * DropSupport.dropEdge at the world drop point.
 */
package app.layout3;

import app.linked.Node3;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

class CanvasDropListener implements DropTargetListener
{
    private final Callback layer;
    private final DropFeedback feedback;
    private final DropSupport controller;
    /**
     * Edge tool found in dragEnter. With snapping on, dragExit and drop reset it to null; while it
     * is null, updateTarget falls back to a plain hit test.
     */
    private EdgeCreator2 selectTool;
    private final Canvas view;

    /**
     * The feedback is registered on the repaint layer once, here; dragEnter adds it to the view
     * again for each drag.
     */
    public CanvasDropListener(final DropSupport controller, final Canvas viewer) {
        this.controller = controller;
        this.view = viewer;
        this.layer = new Callback(viewer);
        this.feedback = new DropFeedback(this);
        this.layer.addDrawable(this.feedback);
    }

    @Override
    public void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
        if (this.controller.getSnapEnabled()) {
            // Removing first keeps the feedback from being added to the view twice when a drag
            // re-enters.
            this.view.removeDrawable(this.feedback);
            this.view.addDrawable(this.feedback);
            final EdgeValidator list = this.controller.findInputHandler(this.view);
            if (list != null) {
                final AbstractTool2 function = list.getChild();
                if (function instanceof EdgeCreator2) {
                    this.selectTool = (EdgeCreator2)function;
                }
            }
            this.updateTarget(dropTargetDragEvent);
        }
        // Masks the source's actions to copy and move (bit values 1 and 2); the drag is accepted
        // whether or not snapping is on.
        dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getSourceActions() & 0x3);
    }
    
    @Override
    public void dragOver(final DropTargetDragEvent dropTargetDragEvent) {
        if (this.controller.getSnapEnabled()) {
            this.updateTarget(dropTargetDragEvent);
        }
    }
    
    @Override
    public void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
    }
    
    @Override
    public void dragExit(final DropTargetEvent dropTargetEvent) {
        if (this.controller.getSnapEnabled()) {
            this.selectTool = null;
            this.view.removeDrawable(this.feedback);
            this.view.updateView();
        }
    }
    
    @Override
    public void drop(final DropTargetDropEvent dropTargetDropEvent) {
        // Read once, so that removing the feedback and the final view update follow the same
        // setting.
        final boolean snapEnabled = this.controller.getSnapEnabled();
        if (snapEnabled) {
            this.selectTool = null;
            this.view.removeDrawable(this.feedback);
        }
        final EdgeRealizer edgeFromTransfer = this.controller.findEdgeFromTransfer(dropTargetDropEvent.getTransferable());
        final Point location = dropTargetDropEvent.getLocation();
        final double f = this.view.toWorldX(location.x);
        final double g = this.view.toWorldY(location.y);
        // The boolean from dropEdge tells the drag source whether the drop succeeded.
        dropTargetDropEvent.dropComplete(this.controller.dropEdge(this.view, edgeFromTransfer, f, g));
        if (snapEnabled) {
            this.view.updateView();
        }
    }
    
    private void updateTarget(final DropTargetDragEvent dropTargetDragEvent) {
        final boolean debug = DiagramNode.debugFlag;
        final Point location = dropTargetDragEvent.getLocation();
        final double f = this.view.toWorldX(location.x);
        final double g = this.view.toWorldY(location.y);
        // Without an edge tool, any node hit at the pointer is highlighted, and a miss clears the
        // highlight.
        if (this.selectTool == null) {
            final Hit hit = this.view.getHitFactory().createHit(f, g, 1, true);
            if (hit.hasHitNodes()) {
                this.feedback.setElement(this.view.getGraph().getNodeRealizer(hit.getHitNode()));
                if (!debug) {
                    this.layer.repaint();
                    return;
                }
            }
            this.feedback.setElement(null);
            if (!debug) {
                this.layer.repaint();
                return;
            }
        }
        Node3 node;
        if (this.selectTool.view == null) {
            // the tool computes hits against its view, so lend it ours for the lookup
            this.selectTool.view = this.view;
            node = this.selectTool.getHitInfo(f, g).getHitNode();
            this.selectTool.view = null;
            if (debug) {
                node = this.selectTool.getHitInfo(f, g).getHitNode();
            }
        }
        else {
            node = this.selectTool.getHitInfo(f, g).getHitNode();
        }
        // Only a node the edge tool accepts at this point is highlighted; a miss or a refused node
        // clears the feedback.
        if (node != null && this.selectTool.acceptsTargetNode(node, f, g)) {
            this.feedback.setElement(this.view.getGraph().getNodeRealizer(node));
        }
        else {
            this.feedback.setElement(null);
            if (debug) {
                this.feedback.setElement(this.view.getGraph().getNodeRealizer(node));
            }
        }
        this.layer.repaint();
    }

    /**
     * Gives DropFeedback access to the private controller for bounds and painting.
     */
    static DropSupport getController(final CanvasDropListener listener) {
        return listener.controller;
    }
}
