package graph.centrality;

import app.linked.EdgeList;
import app.linked.Node3;

/**
 * Per-node traversal state used while accumulating shortest-path
 * statistics for betweenness centrality.
 */
class PathNodeState
{
    /**
     * Node described by this state record.
     */
    private final Node3 node;

    /**
     * Value accumulated from successor nodes while the stack is unwound.
     */
    private double pathCount;

    /**
     * Value propagated forward from predecessors; 1.0 at the source.
     */
    private double dependency;

    /**
     * Shortest-path distance from the current source.
     * Starts at {@link Integer#MIN_VALUE} while the node is unreached.
     */
    private int distance;

    /**
     * Predecessor edges that lie on at least one shortest path to this node.
     */
    private final EdgeList predecessors;

    /**
     * Creates fresh traversal state for the supplied node.
     */
    PathNodeState(Node3 node)
    {
        this.node = node;
        pathCount = 0.0;
        dependency = 0.0;
        // Integer.MIN_VALUE is never a real distance, so a fresh record always reads as unreached.
        distance = Integer.MIN_VALUE;
        predecessors = new EdgeList();
    }

    /**
     * Returns the node represented by this state record.
     */
    Node3 getNode()
    {
        return node;
    }

    /**
     * Sets the node dependency value.
     */
    static double setDependency(PathNodeState state, double value)
    {
        state.dependency = value;
        return value;
    }

    /**
     * Sets the recorded shortest-path distance.
     */
    static int setDistance(PathNodeState state, int value)
    {
        state.distance = value;
        return value;
    }

    /**
     * Returns the currently recorded shortest-path distance.
     */
    static int getDistance(PathNodeState state)
    {
        return state.distance;
    }

    /**
     * Adds dependency contribution and returns the updated value.
     */
    static double addDependency(PathNodeState state, double value)
    {
        // This accumulates rather than overwrites, because every shortest-path predecessor adds
        // its own count.
        return state.dependency += value;
    }

    /**
     * Returns the accumulated dependency value.
     */
    static double getDependency(PathNodeState state)
    {
        return state.dependency;
    }

    /**
     * Returns the mutable predecessor-edge list.
     */
    static EdgeList getPredecessors(PathNodeState state)
    {
        // The list is returned directly, so edges added by the caller go into this record.
        return state.predecessors;
    }

    /**
     * Adds to the running path count and returns the updated value.
     */
    static double addPathCount(PathNodeState state, double value)
    {
        return state.pathCount += value;
    }

    /**
     * Returns the current path count value.
     */
    static double getPathCount(PathNodeState state)
    {
        return state.pathCount;
    }
}
