/*
 * Maps each node's x position to its fraction across the graph bounds recorded by initialize. The
 * value is 0 at the left edge and 1 at the right edge, or mirrored when reverse is set.
 */
package app.layout3;

/** 
 * Parameter provider for going L to R 
 */
final class LinearParameter extends ParameterProvider
{
    private double min = 0, max, width = .0000000000000001D;
    private final boolean reverse;

    public LinearParameter()
    {
        this(false);
    }

    public LinearParameter(boolean reverse)
    {
        super(null);

        max = min + width;
        this.reverse = reverse;
    }

    public void initialize(Graph g)
    {
        min = g.getBounds().getX();
        width = g.getBounds().getWidth();
        // A zero-width graph would cause a division by zero in valueOf, so a tiny width is used
        // instead.
        if (width == 0)
            width = .0000000000000001D;
        max = min + width;
    }

    public double valueOf(NodeRealizer n)
    {
        // Example: bounds x = 100 and width = 200 with node x = 150 gives 0.25; reversed, it gives
        // (300−150)/200 = 0.75.
        if (!reverse)
            return (n.getX() - min) / width;
        else
            return (max - n.getX()) / width;
    }

    public ParameterProvider copy()
    {
        return new LinearParameter(reverse);
    }
}
