/*
 * Wraps one edge with a reversed flag so callers can treat either end as the source. When reversed
 * is set, every source accessor maps to the graph's target end and every target accessor to its
 * source end. The same mapping applies to nodes, port data, points and sides. Port data are
 * fetched from the ElementLookup once, in the constructor. Points and sides are read from and
 * written to the layout graph on each call.
 */
package app.curve.segment;

import app.geom.Point2;
import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.linked.Edge;
import app.linked.Node3;

class EdgePortData
{
    private Edge edge;
    private BooleanData sourcePort;
    private BooleanData targetPort;
    private LayoutGraph graph;
    private boolean reversed;

    /**
     * The two ports are swapped here, once. Later changes to the lookup's entry are therefore not
     * seen, unlike points and sides, which always go through the graph.
     */
    private EdgePortData(Edge edge, LayoutGraph graph, ElementLookup indexLookup,
                         boolean reversed)
    {
        this.edge = edge;
        this.graph = graph;
        Point3 portCandidates = indexLookup.getEdgeInfo(edge);
        sourcePort = reversed ? portCandidates.getTargetPort() : portCandidates.getSourcePort();
        targetPort = reversed ? portCandidates.getSourcePort() : portCandidates.getTargetPort();
        this.reversed = reversed;
    }

    public Node3 getSourceNode()
    {
        // When reversed, the edge's target acts as the source: an edge from a to b reports b as
        // its source node and a as its target node.
        return reversed ? edge.target() : edge.source();
    }

    public Node3 getTargetNode()
    {
        return !reversed ? edge.target() : edge.source();
    }

    public BooleanData getSourcePort()
    {
        return sourcePort;
    }

    public BooleanData getTargetPort()
    {
        return targetPort;
    }

    public Edge getEdge()
    {
        return edge;
    }

    public boolean isForEdge(Edge edge)
    {
        // Matches by equals on the stored edge, not by identity.
        return this.edge.equals(edge);
    }

    public Point2 getSourcePoint()
    {
        return reversed ? graph.getTargetPoint(edge) : graph.getSourcePoint(edge);
    }

    /**
     * Writes through to the graph. With reversed set, this updates the edge's target point, not
     * its source point.
     */
    public void setSourcePoint(Point2 sourcePortPoint)
    {
        if(reversed)
        {
            graph.setTargetPoint(edge, sourcePortPoint);
        }
        else
        {
            graph.setSourcePoint(edge, sourcePortPoint);
        }
    }

    public Point2 getTargetPoint()
    {
        return !reversed ? graph.getTargetPoint(edge) : graph.getSourcePoint(edge);
    }

    public void setTargetPoint(Point2 targetPortPoint)
    {
        if(!reversed)
        {
            graph.setTargetPoint(edge, targetPortPoint);
        }
        else
        {
            graph.setSourcePoint(edge, targetPortPoint);
        }
    }

    public Point2 getSourceSide()
    {
        return reversed ? graph.getTargetSide(edge) : graph.getSourceSide(edge);
    }

    public void setSourceSide(Point2 sourcePortSide)
    {
        if(reversed)
        {
            graph.setTargetSide(edge, sourcePortSide);
        }
        else
        {
            graph.setSourceSide(edge, sourcePortSide);
        }
    }

    public Point2 getTargetSide()
    {
        return !reversed ? graph.getTargetSide(edge) : graph.getSourceSide(edge);
    }

    public void setTargetSide(Point2 targetPortSide)
    {
        if(!reversed)
        {
            graph.setTargetSide(edge, targetPortSide);
        }
        else
        {
            graph.setSourceSide(edge, targetPortSide);
        }
    }

    // Lets other classes of the package reach the private constructor.
    EdgePortData(Edge edge, LayoutGraph graph, ElementLookup indexLookup, boolean reversed,
                 EdgeTargetComparator ignored)
    {
        this(edge, graph, indexLookup, reversed);
    }
}
