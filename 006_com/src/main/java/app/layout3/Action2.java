/*
 * Hides the counterparts of a set of nodes in a target graph. For each node that the target's view
 * filter shows, or every node when the target has no filter, the counterpart that
 * ModelViewManager.translateNode finds in the target is removed from it. createChild does this and
 * returns a new Action2 that holds the removed counterparts. finishNode does the same without a
 * child.
 */
package app.layout3;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;

final class Action2 extends BaseHandler
{
	private final ModelViewManager owner;

	Action2(ModelViewManager owner, Graph graph, Node3 seed)
	{
		super(graph, seed);
		this.owner = owner;
	}

	Action2(ModelViewManager m, Graph g, ElementList nodes)
	{
		super(g, nodes);
		this.owner = m;
	}

	Action2(ModelViewManager m, Graph source)
	{
		super(source);
		this.owner = m;
	}

	public Handler createChild(Graph target)
	{
		Action2 child = new Action2(owner, target);
		copyNodes(target, child);
		return child;
	}

	public void finishNode(Graph target)
	{
		copyNodes(target, null);
	}

	private void copyNodes(Graph target, Action2 child)
	{
		boolean flag = NodeRealizer.debugFlag;
		ViewFilter filter = ModelViewManager.resolveFilter(owner, target);

		for (NodeCursor c = this.items.cursor(); c.valid(); c.next())
		{
			if (filter == null || filter.showsNode(c.node()))
			{
				Node3 node = ModelViewManager.translateNode(this.owner, this.graph, c.node(), target);
				if (node != null)
				{
					target.remove(node);
					if (child != null)
						child.addItem(node);
				}
			}
			if (flag)
				break;
		}
	}
}
