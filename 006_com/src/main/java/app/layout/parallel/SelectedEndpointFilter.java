/*
 * Scope predicate for the at-selected-nodes option: an edge matches when its source or its target
 * reads true in the selection store.
 */
package app.layout.parallel;

import app.linked.Edge;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

class SelectedEndpointFilter extends ValueMapper
{
	private final TypedStore selection;
	private final ParallelEdgesLayouter owner;
	
	SelectedEndpointFilter(ParallelEdgesLayouter owner, TypedStore selection)
	{
		super();
		this.owner = owner;
		this.selection = selection;
	}
	
	public boolean matches(Object o)
	{
		Edge e = (Edge) o;
		return selection.getBoolean(e.getSource())
			|| selection.getBoolean(e.getTarget());
	}
}
