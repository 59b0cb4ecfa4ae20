/*
 * Overlay that draws a stored image with its top-left corner at the rectangle's position. Regular
 * paint does nothing; only drawOverlay draws.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Draws an image at a fixed position
 */
class ImageOverlay implements OverlayPainter
{
    private final BufferedImage i;
    private final Rectangle r;

    ImageOverlay(BufferedImage i, Rectangle r)
    {
        this.i = i;
        this.r = r;
    }

    public void paint(Graphics2D g)
    {
    }

    public void drawOverlay(Graphics2D g)
    {
        // Only x and y are used here, so the rectangle's size does not scale the image.
        g.drawImage(i, r.x, r.y, null);
    }

    public Rectangle getBounds()
    {
        // Returns a copy, so callers cannot change the stored rectangle.
        return new Rectangle(r);
    }
}
