/*
 * Edge action in which start shows the edge transparent. stop restores the captured color and
 * removes the edge's element as a label from the animation's graph.
 */
package app.layout3;

/**
 * Edge visibility action
 */
class VisibilityAction extends ColorFadeAction
{
    private final Graph graph;
    private final EdgeRealizer er;
    private final MoveAnimation m;

    /** constructor */
    VisibilityAction(final MoveAnimation m, EdgeRealizer er)
    {
        super(m, er);
        this.m = m;
        this.er = er;
        // The graph is resolved once here, and stop uses this same graph.
        graph = MoveAnimation.graphOf(this.m);
    }

    public void stop()
    {
        er.setColor(originalColor);
        graph.removeLabel(er.getElement());
    }
}
