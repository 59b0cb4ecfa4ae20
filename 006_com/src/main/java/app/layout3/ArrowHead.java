package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * Draws a simple open arrow head whose tip lies at the origin.
 */
class ArrowHead implements Boundable {

    GeneralPath upperArrow = new GeneralPath( GeneralPath.WIND_NON_ZERO, 3);
    GeneralPath lowerArrow = new GeneralPath( GeneralPath.WIND_NON_ZERO, 3);

    ArrowHead() {
        // the tip of the arrow is at (0,0) and it is built to the left;
        // the upper part is one path and the lower part another.
        upperArrow.moveTo( 0.0f, 0.0f);
        // Each half is a quadratic curve from the tip to (-10, ±6) with its control point at (-6,
        // 0), so the head is 10 wide and 12 tall.
        upperArrow.quadTo( -6.0f, 0.0f, -10.0f, -6.0f);
        lowerArrow.moveTo( 0.0f, 0.0f);
        lowerArrow.quadTo( -6.0f, 0.0f, -10.0f, 6.0f);
    }

    // no bounds for the arrow
    public Rectangle getBounds() {
        return null;
    }

    public void paint( Graphics2D g) {
        // the old stroke is stored and restored afterwards
        final Stroke oldStroke = g.getStroke();

        // SOLID_1 draws at width 1 with butt caps, whatever stroke the caller had set.
        g.setStroke(AnchorType.SOLID_1);

        // draw a simple arrow
        g.draw( upperArrow);
        g.draw( lowerArrow);

        g.setStroke( oldStroke);
    }
}
