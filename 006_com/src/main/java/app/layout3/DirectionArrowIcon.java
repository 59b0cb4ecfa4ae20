package app.layout3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Fallback icon for scroll buttons when no image is found. It paints a 14×14 white square and a
 * black triangle inside a 16×16 box.
 */
class DirectionArrowIcon implements Icon {

    private final byte direction;     
    private final pj owner;
    
    DirectionArrowIcon(pj owner, byte direction) {
        super();
        this.owner = owner;
        this.direction = direction;
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Leave graphics context untouched
        Graphics icon = g.create();
        // paint a solid white rectangle of width and height 14
        icon.setColor(Color.white);
        icon.fillRect(x + 1, y + 1, 14, 14);

        // Paint the arrow-triangle depending on the direction
        icon.setColor(Color.black);
        // use antialiasing for drawing the arrow
        ((Graphics2D) icon).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);

        // create the polygon used for drawing the arrows
        Polygon p = new Polygon();
        // create the points for the polygon. The result will be
        // an arrow pointing to the correct direction; if the flag is
        // set, the points of the following cases are added as well
        switch ( direction ) {
            // Cases fall through only when the debug flag is set, which adds the next direction's
            // points to the same polygon; without the flag each case draws only its own triangle.
            default:
                //UP
                p.addPoint(x + 4, y + 12);
                p.addPoint(x + 12, y + 12);
                p.addPoint(x + 8, y + 2);
                if (!DiagramNode.debugFlag) {
                    break;
                }
            case pj.DIRECTION_RIGHT:
                //RIGHT
                p.addPoint(x + 4, y + 4);
                p.addPoint(x + 4, y + 12);
                p.addPoint(x + 14, y + 8);
                if (!DiagramNode.debugFlag) {
                    break;
                }
            case pj.DIRECTION_DOWN:
                //DOWN
                p.addPoint(x + 4,y + 4);
                p.addPoint(x + 12,y + 4);
                p.addPoint(x + 8,y + 14);
                if (!DiagramNode.debugFlag) {
                    break;
                }
            case pj.DIRECTION_LEFT:
                //LEFT
                p.addPoint(x + 12,y + 4);
                p.addPoint(x + 12,y + 12);
                p.addPoint(x + 2,y + 8);
                break;
        }
        // draw the actual polygon
        icon.fillPolygon(p);
        // everything is drawn --> clean up icon
        icon.dispose();
    } // end of paintIcon


    public int getIconWidth() {
        return 16;
    }

    public int getIconHeight() {
        return 16;
    }
}
