/*
 * Answers isOtherGraph for its own graph while forwarding createChild and finishNode unchanged to
 * another handler.
 */
package app.layout3;

import app.linked.Graph;

final class DelegatingCopyTarget extends BaseCopyTarget
{
	private final Handler delegate;

	DelegatingCopyTarget(Graph graph, Handler delegate)
	{
		super(graph);
		this.delegate = delegate;
	}

	public Handler createChild(Graph graph)
	{
		return delegate.createChild(graph);
	}

	public void finishNode(Graph node)
	{
		delegate.finishNode(node);
	}
}
