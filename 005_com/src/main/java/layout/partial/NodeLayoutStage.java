/*
 * Runs a RouteLayouter on the context graph. The caller's predicate is installed under
 * RouteLayouter.ROUTE_KEY only for that run, and the predicate found there before is restored
 * afterwards.
 */
package layout.partial;

import core.graph.NodePredicate;
import core.layout.DecodeContext;
import core.layout.Layouter;
import core.layout.route.RouteLayouter;

class NodeLayoutStage implements LayoutStage
{
	private final RouteLayouter routingLayouter;

	NodeLayoutStage()
	{
		routingLayouter = new RouteLayouter();
	}

	public void prepare( LayoutContext l )
	{
	}

	public void apply( LayoutContext l, NodePredicate partial )
	{
		DecodeContext bh = l.getGraph();

		// save previous route ...
		NodePredicate prevRoute = bh.getPredicate( RouteLayouter.ROUTE_KEY );
		bh.setData( RouteLayouter.ROUTE_KEY, partial );

		routingLayouter.doLayout( bh );

		// restore previous route ...
		bh.removeData( RouteLayouter.ROUTE_KEY );
		// The key is removed first in every case, so if no predicate was stored before, the key
		// stays unset after the run.
		if( prevRoute != null )
			bh.setData( RouteLayouter.ROUTE_KEY, prevRoute );
	}

	public Layouter getLayouter()
	{
		return routingLayouter;
	}
}
