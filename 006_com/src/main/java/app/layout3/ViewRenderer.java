/*
 * Paints the wrapped node at the origin through paintAt. It reports fixed bounds of 100 by 100 at
 * the origin, whatever the content.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Renders the contents of the supplied view
 */
final class ViewRenderer implements Boundable
{
    private final Node2 n;

    /** constructor */
    ViewRenderer(final Node2 n)
    {
        this.n = n;
    }

    public void paint(Graphics2D g)
    {
        n.paintAt(g, 0, 0, 1, 0);
    }

    public Rectangle getBounds()
    {
        return new Rectangle(0, 0, 100, 100);
    }
}
