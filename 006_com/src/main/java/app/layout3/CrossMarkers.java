/*
 * Draws small crosses on the grid near a point, once for each grid snapper in the mover group. The
 * point is taken relative to the group's origin, snapped, and a (2·copies+1) by (2·copies+1) block
 * of crosses is drawn around the snapped result, spaced half a grid step plus a fixed gap apart.
 * The bounds are built the same way, one rectangle per snapper, and combined.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

class CrossMarkers implements Painter {
    /**
     * Extra spacing added to half a grid step between neighbouring crosses on each axis.
     */
    private static final double GAP_X = 15, GAP_Y = 15;

    private int copies;
    private int offset;
    private float strokeWidth;
    private final Point2 origin;
    private final MultiObjectMover group;

    CrossMarkers(MultiObjectMover group, Point2 origin) {
        this.group = group;
        this.origin = origin;

        copies = 1; // Number of copies rendered, _before_ and _after_ base grid position
        offset = 3; // Half-length of the cross arms in pixels
        // Line width used for the crosses while painting.
        strokeWidth = 2f;
    }

    public void paint(Graphics2D graphics) {
        boolean b = NodeRealizer.debugFlag;

        // Saves the caller's stroke so it can be put back after the thicker marker stroke.
        Stroke stroke = graphics.getStroke();

        graphics.setStroke(new BasicStroke(strokeWidth));

        for (int nth = 0; nth < MultiObjectMover.getContacts(group).size(); ++nth) {
            GridSnapper snapper = (GridSnapper) MultiObjectMover.getContacts(group).get(nth);
            // The snapper receives the point relative to the group origin, and its result is used
            // directly as drawing coordinates.
            Point2 snapped = snapper.snapPoint(origin.x - MultiObjectMover.getOrigin(group).x,
                    origin.y - MultiObjectMover.getOrigin(group).y);

            double drawX = snapped.getX(), drawY = snapped.getY();
            // Example: a grid step of 20 gives a gap of 10 + 15 = 25, so with copies 1 the crosses
            // sit at -25, 0 and +25 around the snapped point on each axis.
            double gap_x = snapper.getGridX() / 2.0 + GAP_X,
                    gap_y = snapper.getGridY() / 2.0 + GAP_Y;

            if (b) return;

            // The outer loop steps along x and the inner loop along y. With copies 1, each snapper
            // gets 9 crosses.
            for (int row = -copies; row <= copies; ++row) {
                int offX = (int) (drawX + row * gap_x);

                for (int column = -copies; column <= copies; ++column) {
                    int offY = (int) (drawY + column * gap_y);

                    // Draw the cross
                    graphics.drawLine(offX, offY - offset, offX, offY + offset);
                    graphics.drawLine(offX - offset, offY, offX + offset, offY);

                    if (b) break;
                }
                if (b) break;
            }
            if (b) break;
        }

        // Restores the stroke that was saved before drawing.
        graphics.setStroke(stroke);
    }

    public Rectangle getBounds() {
        boolean b = NodeRealizer.debugFlag;
        Rectangle rectangle = new Rectangle();
        for (int nth = 0; nth < MultiObjectMover.getContacts(group).size(); ++nth) {
            GridSnapper snapper = (GridSnapper) MultiObjectMover.getContacts(group).get(nth);
            Point2 snapped = snapper.snapPoint(origin.x - MultiObjectMover.getOrigin(group).x,
                    origin.y - MultiObjectMover.getOrigin(group).y);
            // The box starts copies half grid steps plus the fixed gap before the snapped point.
            // Its size is copies+1 grid steps plus both arm lengths.
            int x = (int) (snapped.getX() - copies * snapper.getGridX() / 2.0 - GAP_X),
                    y = (int) (snapped.getY() - copies * snapper.getGridY() / 2.0 - GAP_Y);
            int width = (int) ((copies + 1) * snapper.getGridX() + offset * 2),
                    height = (int) ((copies + 1) * snapper.getGridY() + offset * 2);

            // The rectangle is shifted back by the arm length and then grown by the arm length on
            // every side.
            Rectangle r1 = new Rectangle(x - offset, y - offset, width, height);
            r1.grow(offset, offset);

            if (b) return rectangle;

            // Folds each snapper's box into the running result with union.
            rectangle = (rectangle.getWidth() < 0)
                    ? r1
                    : rectangle.union(r1);

            if (b) break;
        }

        return rectangle;
    }
}
