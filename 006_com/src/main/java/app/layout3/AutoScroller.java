/*
 * Shows the node currently under the host's anchor point as a drag preview, with the host doing
 * all drawing and shape lookup. The hit test runs again on every paint and bounds call, so both
 * always follow the anchor as it is at that moment.
 */
package app.layout3;

import app.linked.Node3;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class AutoScroller implements Painter {
    private final MoveSelectionMode host;

    AutoScroller(MoveSelectionMode host) {
        this.host = host;
    }

    public void paint(Graphics2D graphics2D) {
        Node3 selectedShape = findSelectedShape();
        if (selectedShape != null)
            host.paintNode(graphics2D,
                           host.getGraph().getNodeRealizer(selectedShape));
    }

    /**
     * Bounds come from the host's shape for the hit node. With no node under the anchor, the
     * rectangle has width and height -1, which AWT treats as empty.
     */
    public Rectangle getBounds() {
        Node3 selectedShape = findSelectedShape();
        if (selectedShape != null)
            return host.shapeOf(host.getGraph().getNodeRealizer(selectedShape)).getBounds();
        else
            return new Rectangle(0, 0, -1, -1);
    }

    /**
     * Hit-tests at the host's anchor coordinates. A hit on anything that is not a node counts as
     * no selection.
     */
    private Node3 findSelectedShape() {
        Object hit = host.hitTest(MoveSelectionMode.getAnchorX(host),
                MoveSelectionMode.getAnchorY(host));

        if (hit instanceof Node3)
            return (Node3) hit;
        else
            return null;
    }
}
