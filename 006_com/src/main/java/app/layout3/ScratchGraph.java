/*
 * Graph that, as a painter, draws only its active edge's realizer and reports the graph's own
 * bounds.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

final class ScratchGraph extends Graph implements Painter {
    public void paint(Graphics2D graphics2D) {
        getEdgeRealizer(getActiveEdge()).paint(graphics2D);
    }

    public Rectangle getBounds() {
        return super.getBounds();
    }
}
