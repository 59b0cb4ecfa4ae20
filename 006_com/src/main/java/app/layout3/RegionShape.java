/*
 * Binds a fixed rectangle to an annotation and passes both painting and bounds to the annotation's
 * connector methods for that rectangle.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class RegionShape implements Painter {
    private final Rectangle2D bounds;
    private final Annotation renderer;

    RegionShape(Annotation renderer, Rectangle2D bounds) {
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
