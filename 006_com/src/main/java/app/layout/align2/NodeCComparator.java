/*
 * Orders two edges by the left x of their source nodes. balanceLayers uses it to sort each node's
 * in-edges.
 */
package app.layout.align2;

import app.linked.Edge;
import app.linked.Node3;
import java.util.Comparator;

class NodeCComparator implements Comparator
{
	private final BalancedLayouter owner;

	NodeCComparator(BalancedLayouter owner)
	{
		this.owner = owner;
	}

	public int compare(Object e1, Object e2)
	{
		Node3 n1 = ((Edge)e1).source();
		Node3 n2 = ((Edge)e2).source();
		return BalancedLayouter.compareNodes(owner, n1, n2);
	}
}
