/*
 * Holds the data of one path. The node stack is set by either constructor; the target stack, the
 * node, target and bend edge lists and the sorted point set stay null until their setters run.
 * Getters return the stored references.
 */
package layout.partial;

import core.graph.EdgeList;
import core.graph.Node2;
import core.graph.NodeStack;
import java.util.SortedSet;

class PathState
{
	private NodeStack nodes;

	private EdgeList nodeEdges;

	private NodeStack targets;

	private EdgeList targetEdges;

	private EdgeList bends;

	private SortedSet sortedPoints;

	public PathState( Node2 n )
	{
		nodes = new NodeStack( n );
	}

	PathState( NodeStack nodes )
	{
		this.nodes = nodes;
	}

	public NodeStack getNodes()
	{
		return nodes;
	}

	public NodeStack getTargets()
	{
		return targets;
	}

	void setTargets( NodeStack targets )
	{
		this.targets = targets;
	}

	public EdgeList getNodeEdges()
	{
		return nodeEdges;
	}

	void setNodeEdges( EdgeList nodeEdges )
	{
		this.nodeEdges = nodeEdges;
	}

	public EdgeList getTargetEdges()
	{
		return targetEdges;
	}

	void setTargetEdges( EdgeList targetEdges )
	{
		this.targetEdges = targetEdges;
	}

	public EdgeList getBends()
	{
		return bends;
	}

	void setBends( EdgeList bends )
	{
		this.bends = bends;
	}

	/**
	 * Counts only the path's nodes, not its targets or edges.
	 */
	public int size()
	{
		return nodes.size();
	}

	public SortedSet getSortedPoints()
	{
		return sortedPoints;
	}

	void setSortedPoints( SortedSet sortedPoints )
	{
		this.sortedPoints = sortedPoints;
	}
}
