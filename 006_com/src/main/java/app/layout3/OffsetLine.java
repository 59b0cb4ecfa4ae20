/*
 * Paints a thick line between the first and second positions of its owner's distance record, each
 * evaluated at offsets fixed at construction, and reports a padded box around that segment.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class OffsetLine implements Painter {
    private final AccessToken owner;
    private final double offsetX;
    private final double offsetY;

    OffsetLine(AccessToken owner, double offsetX, double offsetY) {
        this.owner = owner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void paint(Graphics2D graphics2D) {
        // Each coordinate is evaluated separately: xAt takes the x offset and yAt takes the y
        // offset.
        double x = DistanceRecord.getSecond(AccessToken.getAxis(owner)).xAt(offsetX),
                y = DistanceRecord.getSecond(AccessToken.getAxis(owner)).yAt(offsetY);

        graphics2D.setStroke(AnchorType.SOLID_3);
        graphics2D.draw(new Line2D.Double(
                DistanceRecord.getFirst(AccessToken.getAxis(owner)).xAt(offsetX),
                DistanceRecord.getFirst(AccessToken.getAxis(owner)).yAt(offsetY),
                x, y));
        // Leaves the graphics object set to SOLID_1 after drawing.
        graphics2D.setStroke(AnchorType.SOLID_1);
    }

    public Rectangle getBounds() {
        double x = DistanceRecord.getSecond(AccessToken.getAxis(owner)).xAt(offsetX),
                y = DistanceRecord.getSecond(AccessToken.getAxis(owner)).yAt(offsetY);

        // Starting from a zero-size rectangle at one endpoint and adding the other endpoint gives
        // the segment's bounding box. grow(5, 5) then pads it by 5 on every side.
        Rectangle2D.Double rectangle2D = new Rectangle2D.Double(x, y, 0, 0);

        rectangle2D.add(DistanceRecord.getFirst(AccessToken.getAxis(owner)).xAt(offsetX),
                DistanceRecord.getFirst(AccessToken.getAxis(owner)).yAt(offsetY));

        Rectangle bounds = rectangle2D.getBounds();
        bounds.grow(5, 5);
        return bounds;
    }
}
