package app.layout3;

import app.transform.Size;

/**
 * Reports a zero size; on stop restores the node's original size and hides it
 */
final class RestoreTransformAction extends BaseLifecycle implements Size
{
    private final double d0, d1;
    private final NodeRealizer n;
    private final MoveAnimation m;

    /** Constructor */
    RestoreTransformAction(final MoveAnimation m, final NodeRealizer n)
    {
        this.m = m;
        d0 = n.getWidth();
        d1 = n.getHeight();
        this.n = n;
    }

    /** always zero */
    public double getWidth()
    {
        // This is 0 regardless of the node's real size.
        return 0;
    }

    /** always zero */
    public double getHeight()
    {
        return 0;
    }

    public void stop()
    {
        // stop restores the size captured at construction and then hides the node.
        n.setSize(d0, d1);
        n.setVisible(false);
    }
}
