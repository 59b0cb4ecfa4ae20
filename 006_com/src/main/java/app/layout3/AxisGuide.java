/*
 * Draws a vertical guide at the edit handler's origin x that runs from the origin's y to the
 * target's y, extended by 60 pixels past each end, and reports a padded box around it.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

// Vertical guide line through the origin, with a cross at the origin
class AxisGuide implements Painter {
    private final Point2 target;
    private final EditHandler layout;

    AxisGuide(EditHandler layout, Point2 target) {
        this.layout = layout;
        this.target = target;
    }

    public void paint(Graphics2D graphics2D) {
        // Ordering the two y values lets the line be drawn the same way whether the target is
        // above or below the origin.
        double y1 = Math.min(layout.getOrigin().y, target.y), y2 = Math.max(layout.getOrigin().y, target.y);

        graphics2D.draw(new Line2D.Double(
                layout.getOrigin().x, y1 - 60,
                layout.getOrigin().x, y2 + 60));

        SnapSegment.drawCross(graphics2D, layout.getOrigin().x, layout.getOrigin().y);
    }

    public Rectangle getBounds() {
        double y1 = Math.min(layout.getOrigin().y, target.y), y2 = Math.max(layout.getOrigin().y, target.y);

        // The box is 20 wide and centred on the origin x. The height y2 - y1 + 140 adds the
        // 60-pixel extension and a 10-pixel margin at each end; for example, origin y 100 and
        // target y 150 give top 30 and height 190.
        return new Rectangle(
                (int) (layout.getOrigin().x - 10), (int) (y1 - 60 - 10),
                20, (int) (y2 - y1 + 140));
    }
}
