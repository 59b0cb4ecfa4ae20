/*
 * Turns each node's angle around the graph's bounds center into a number for ordering or
 * placement. initialize stores the center and must run before valueOf, or the center stays at
 * (0,0). reverse negates the angle term, and copy returns a new provider with the same direction
 * that has not been initialized.
 */
package app.layout3;

/** 
 * Parameter provider based on the angle of a node around the graph's center
 */
final class AngleParameter extends ParameterProvider
{
    private double x = 0, y = 0;
    private final boolean reverse;

    public AngleParameter()
    {
        this(false);
    }

    public AngleParameter(boolean reverse)
    {
        super(null);
        this.reverse = reverse;
    }

    public void initialize(Graph g)
    {
        x = g.getBounds().getCenterX();
        y = g.getBounds().getCenterY(); 
    }

    public double valueOf(NodeRealizer n)
    {
        // Example: a node straight right of the center gives atan2 = 0, so the result is 4.712…/2π
        // = 0.75. Because atan2 lies in (−π, π], results fall between 0.25 and 1.25.
        if (!reverse)
            return (4.71238898038469D + 
                Math.atan2(n.getCenterY() - y, n.getCenterX() - x)) / 
                    (Math.PI * 2);
        else
            return (4.71238898038469D - 
                Math.atan2(n.getCenterY() - y, n.getCenterX() - x)) / 
                    (Math.PI * 2);
    }                

    public ParameterProvider copy()
    {
        return new AngleParameter(reverse);
    }
}
