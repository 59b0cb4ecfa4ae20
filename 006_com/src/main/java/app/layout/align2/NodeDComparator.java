/*
 * Orders two edges by the left x of their target nodes. balanceLayers uses it to sort each node's
 * out-edges.
 */
package app.layout.align2;

import app.linked.Edge;
import app.linked.Node3;
import java.util.Comparator;

class NodeDComparator implements Comparator
{
	private final BalancedLayouter owner;

	NodeDComparator(BalancedLayouter owner)
	{
		this.owner = owner;
	}

	public int compare(Object e1, Object e2)
	{
		Node3 n1 = ((Edge)e1).target();
		Node3 n2 = ((Edge)e2).target();
		return BalancedLayouter.compareNodes(owner, n1, n2);
	}
}
