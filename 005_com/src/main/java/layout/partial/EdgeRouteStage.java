/*
 * Lays out the whole context graph with one LayoutKeys.EdgeRouteLayouter, registered under a key
 * string when the stage is built. apply ignores the partial predicate.
 */
package layout.partial;

import core.graph.NodePredicate;
import core.layout.Layouter;

class EdgeRouteStage implements LayoutStage
{
	private final LayoutKeys.EdgeRouteLayouter layouter;

	EdgeRouteStage()
	{
		this.layouter = new LayoutKeys.EdgeRouteLayouter();
		this.layouter.register("y.layout.partial.PartialLayouter.ROUTE_EDGE_DPKEY");
	}

	public void prepare( LayoutContext l )
	{
	}

	public void apply( LayoutContext l, NodePredicate partial )
	{
		layouter.doLayout( l.getGraph() );
	}

	public Layouter getLayouter()
	{
		return this.layouter;
	}
}
