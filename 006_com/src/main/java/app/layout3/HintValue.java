package app.layout3;

/**
* An immutable holder of a graph and a {@link LineJumpPath}.
*
* @see HintKey
*/
final class HintValue
{
    private final Graph graph;
    private final LineJumpPath edge;

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public HintValue(final Graph graph, final LineJumpPath edge)
    {
        this.graph = graph;
        this.edge = edge;
    }

    public Graph getGraph()
    {
        return graph;
    }

    public LineJumpPath getEdge()
    {
        return edge;
    }
}
