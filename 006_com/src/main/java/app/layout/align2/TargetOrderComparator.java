/*
 * Orders edges by where their target nodes stand in their layer, using the per-node position array
 * that DummyChainLayouter fills before sorting out-edges.
 */
package app.layout.align2;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

class TargetOrderComparator implements Comparator
{
	private final DummyChainLayouter owner;
	private final int[] order;

	TargetOrderComparator(DummyChainLayouter owner, int[] order)
	{
		this.owner = owner;
		this.order = order;
	}

	public int compare(Object e1, Object e2)
	{
		Node3 n1 = ((Edge)e1).target();
		Node3 n2 = ((Edge)e2).target();

		return NumberUtil.compare(order[n1.index()], order[n2.index()]);
	}
}
