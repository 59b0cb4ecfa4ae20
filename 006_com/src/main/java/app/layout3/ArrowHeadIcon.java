/*
 * Paints an open arrow head pointing along +x as two mirrored quadratic curves, using the
 * AnchorType.SOLID_1 stroke and then restoring the caller's stroke.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

class ArrowHeadIcon implements Boundable
{
    GeneralPath upperCurve = new GeneralPath(GeneralPath.WIND_NON_ZERO, 3);
    GeneralPath lowerCurve = new GeneralPath(GeneralPath.WIND_NON_ZERO, 3);

    ArrowHeadIcon()
    {
        // Each curve starts 11 units behind the tip and 5 above or below, then ends at x = -1 just
        // past the axis (0.25 and -0.25), so the two tips cross.
        this.upperCurve.moveTo(-11.0F, -5.0F);
        this.upperCurve.quadTo(-4.0F, -5.0F, -1.0F, 0.25F);
        this.lowerCurve.moveTo(-11.0F, 5.0F);
        this.lowerCurve.quadTo(-4.0F, 5.0F, -1.0F, -0.25F);
    }

    public Rectangle getBounds()
    {
        Rectangle result = null;
        return result;
    }

    public void paint(Graphics2D g)
    {
        Stroke old = g.getStroke();
        g.setStroke(AnchorType.SOLID_1);
        g.draw(this.upperCurve);
        g.draw(this.lowerCurve);
        g.setStroke(old);
    }
}
