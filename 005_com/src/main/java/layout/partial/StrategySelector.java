/*
 * prepare picks the stage to delegate to, and apply forwards to it, so prepare must run before
 * apply. Only edges that touch no PARTIAL_KEY node and are not excluded are checked. If
 * NodeBounds.check returns false and hasShortEdges is false, EdgeRouteStage is used with side 1.
 * Otherwise DirectStage is used, with side 0 when the check is true and 4 when it is false.
 */
package layout.partial;

import core.geom.EdgeLayout;
import core.geom.Point;
import core.geom.PointCursor;
import core.graph.Edge;
import core.graph.EdgeCursor;
import core.graph.NodePredicate;
import core.layout.DecodeContext;
import core.layout.Layouter;
import core.layout.NodeBounds;
import core.util.Selector;

class StrategySelector implements LayoutStage
{
	private static final double EPSILON = 0.001d;
	private LayoutStage delegate;

	public void prepare( LayoutContext l )
	{
		// A copy, so the side chosen below changes only the delegate's context, not the caller's.
		LayoutContext delegateContext = new LayoutContext( l );
		delegate = chooseStage( l.getGraph(), delegateContext );
		delegate.prepare( delegateContext );
	}

	public void apply( LayoutContext l, NodePredicate partial )
	{
		delegate.apply( l, partial );
	}

	private static LayoutStage chooseStage( DecodeContext bh, final LayoutContext l )
	{
		final NodePredicate nodeFilter = bh.getPredicate( LayoutKeys.PARTIAL_KEY );
		final NodePredicate edgeFilter = bh.getPredicate( LayoutKeys.EDGE_EXCLUDE_KEY );

		Selector edgeSelector = new Selector()
		{
			private final NodePredicate nodes = nodeFilter;
			private final NodePredicate edges = edgeFilter;

			// Rejects an edge if either end matches the partial predicate or the edge matches the
			// exclude predicate; a null predicate rejects nothing.
			public boolean matches( Object item )
			{
				Edge edge = ( Edge ) item;
				if( nodes != null && ( nodes.matches( edge.source() ) || nodes.matches( edge.target() ) ) ||
					edges != null && edges.matches( edge ) )
				{
					return false;
				}
				return true;
			}
		};
		final boolean overlap;
		overlap = NodeBounds.check( bh, edgeSelector );

		if( !overlap && !hasShortEdges( bh, edgeSelector ) )
		{
			// override side
			l.setSide( ( byte ) 1 );
			return new EdgeRouteStage();
		}

		// override side
		l.setSide( overlap ? ( byte ) 0 : ( byte ) 4 );
		return new DirectStage();
	}

	/**
	 * An edge is short when every point has |x| or |y| within EPSILON2 of zero, or |x| and |y|
	 * equal within it. Returns true when every selected edge is short, including when none are
	 * selected (0 == 0). It also returns true when short edges outnumber type-2 edges and exceed
	 * half the total. Example: 10 edges, 6 short and 3 of type 2 give 6 > 3 and 6 > 5, so true.
	 */
	private static boolean hasShortEdges( DecodeContext bh, NodePredicate edgeSelector )
	{
		int USE_GMT_FOR_SHORT_EDGE = LayoutKeys.FLAG;

		double EPSILON2 = 0.001d;
		int total = 0;
		int shortEdges = 0;
		int bends = 0;
		for( EdgeCursor ec = bh.getEdgeCursor(); ec.valid(); ec.next() )
		{
			Edge e = ec.edge();
			// With a nonzero flag, the first edge ends the scan with true; with no edges the final
			// test decides.
			if( USE_GMT_FOR_SHORT_EDGE != 0 )
				return true;
			else
			{
				if( edgeSelector == null || edgeSelector.matches( e ) )
				{
					++total;
					EdgeLayout el = bh.getEdgeLayout( e );
					if( el.getType() == 2 )
						++bends;
					boolean isShort = true;
					for( PointCursor plc = el.getPoints(); plc.valid(); plc.next() )
					{
						Point p = plc.current();
						double first = Math.abs( p.getX() );
						double second = Math.abs( p.getY() );
						if( first > EPSILON2 && second > EPSILON2 && Math.abs( first - second ) > EPSILON2 )
						{
							isShort = false;
							break;
						}
					}
					if( isShort )
						++shortEdges;
				}
			}
		}

		return shortEdges == total ||
			shortEdges > bends && shortEdges > 0.5d * total;
	}

	public Layouter getLayouter()
	{
		return null;
	}
}
