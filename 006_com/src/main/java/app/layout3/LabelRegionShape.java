/*
 * Binds a fixed rectangle to a triple-edge box and passes both painting and bounds to that box's
 * connector methods for the rectangle.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class LabelRegionShape implements Painter {
    private final Rectangle2D bounds;
    private final TripleEdgeBox renderer;

    LabelRegionShape(TripleEdgeBox renderer, Rectangle2D bounds) {
        this.renderer = renderer;
        this.bounds = bounds;
    }

    public void paint(Graphics2D graphics2D) {
        renderer.drawConnector(graphics2D, bounds);
    }

    public Rectangle getBounds() {
        return renderer.computeBounds(bounds);
    }
}
