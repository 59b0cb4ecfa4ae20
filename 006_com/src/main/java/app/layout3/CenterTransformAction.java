package app.layout3;

import app.transform.Size;

/**
 * Shrinks a node to zero size and shows it on start, restores its size on
 * stop
 */
final class CenterTransformAction implements Size, Lifecycle
{
    private final double d0, d1;
    private final NodeRealizer n;
    private final MoveAnimation m;

    /** Constructor */
    CenterTransformAction(final MoveAnimation m, final NodeRealizer n)
    {
        this.m = m;
        // The size is captured at construction, and getWidth and getHeight report it rather than
        // the current size.
        d0 = n.getWidth();
        d1 = n.getHeight();
        this.n = n;
    }

    /** original width of the node */
    public double getWidth()
    {
        return d0;
    }

    /** original height of the node */
    public double getHeight()
    {
        return d1;
    }

    public void start()
    {
        // start collapses the node to 0 by 0 and shows it, and stop restores the captured size.
        n.setSize(0, 0);
        n.setVisible(true);
    }

    public void stop()
    {
        n.setSize(d0, d1);
    }
}
