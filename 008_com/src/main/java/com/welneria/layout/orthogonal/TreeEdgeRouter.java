/*
 * Places a node's child subtrees around it and routes the edges to them. apply gives each child a
 * side code through linker, and buildRoute places the children's shapes alternately above the
 * smallest connection Y and below the largest one. When alternating is on, the last child is
 * instead moved toward the node's base lines. The placed shapes are merged into one, and port
 * flags are then set from the incoming edge's group side.
 */
package com.welneria.layout.orthogonal;

import com.welneria.obf.graph.base.DataMap;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Segment;
import com.welneria.labeling.placement.GroupDataEdge;
import com.welneria.labeling.placement.LayoutGraph;

import java.util.Comparator;

public class TreeEdgeRouter extends EdgeRoutingStyle {
	/**
	 * When true, the last child takes side 0 and its own placement instead of joining the
	 * alternation; apply and buildRoute both read it.
	 */
	private boolean alternating  = true;
	private double innerSpacing = 20;
	private double outerSpacing = 20;

	public TreeEdgeRouter()
	{
		this (EdgeRoutingStyle.RoutingDirection.DEFAULT);
	}

	public TreeEdgeRouter( EdgeRoutingStyle.RoutingDirection direction )
	{
		super( direction );
	}

	public double getInnerSpacing()
	{
		return innerSpacing;
	}

	public void setInnerSpacing( double spacing )
	{
		this.innerSpacing = spacing;
	}

	public double getOuterSpacing()
	{
		return outerSpacing;
	}

	public void setOuterSpacing( double spacing )
	{
		this.outerSpacing = spacing;
	}

	@Override
	public void setSpacing(double spacing) {
		super.setSpacing(spacing);
		this.setInnerSpacing( spacing );
		this.setOuterSpacing( spacing );
	}

	@Override
public void apply( Node2 node, DataMap linker )
	{
		// graph is an inherited field; the finally block clears it even if wrapDirection or
		// linker.set throws.
		graph = (LayoutGraph)node.getGraph();
		try {
			int i = 0, siblingCount = node.outDegree();
			int off = siblingCount-1;
			boolean plus   = true;
			for (	Edge edge = node.firstOutEdge();
					null != edge;
					edge = edge.nextOutEdge(), i++ )
			{
				Node2  sub = edge.target();
				// when alternating, the last child gets side 0; the others alternate between 1 and 3
				byte  side =(
					(off == i && alternating) ? (byte) 0 :
					(plus) ? (byte) 1 : (byte) 3
					);

				// plus flips for every child, so four children get sides 1, 3, 1, 0 with
				// alternating on, and 1, 3, 1, 3 with it off.
				plus = !plus;

				linker.set(
					sub,
					wrapDirection( side )
				);
			}
		} finally {
			graph = null;
		}
	}

	@Override
protected byte computeLevel( Node2 node )
	{
		throw new IllegalStateException( "Should not be called" );
	}

	@Override
	protected DirectedShape buildRoute( Node2 node, byte side )
	{
		DirectedShape rl = createNodeShape( node );
		DirectedShape cl = createNodeShape( node);

		Edge edge;

		if ( node.outDegree() ==  0 ) {
			applyRouteStyle( node, side, rl );
			return cl;
		}

		edge = node.firstOutEdge();
		if ( null == edge ) {
			return rl;
		}

		int         i = 0, off, topness = 1;
		int siblingCount  = node.outDegree();
		off           = siblingCount - 1;

		{
			// The bounds start at opposite infinities so the first connection point sets both of
			// them. The loop runs at least once because edge is non-null here, leaving y1 as the
			// smallest and y2 as the largest connection Y.
			double y1 = Double.POSITIVE_INFINITY;
			double y2 = Double.NEGATIVE_INFINITY;

			for ( ; null != edge; edge = edge.nextOutEdge() ){
				Point2 sl =  getConnectionPoint(edge);
				if ( y1 > sl.getY() )
					y1 = sl.getY();
				if ( y2 < sl.getY() )
					y2 = sl.getY();
			}

			// sided and sided1 are unbounded segments at the node's base Y, one for each side;
			// sided2 and sided3 lie at the smallest and largest connection Y and are the placement
			// lines for the two alternating groups.
			Segment sided = new Segment( -Double.MAX_VALUE, Double.MAX_VALUE, cl.getBaseY() );
			Segment sided1 = new Segment( -Double.MAX_VALUE, Double.MAX_VALUE, cl.getBaseY() );
			Segment sided2 = new Segment( -Double.MAX_VALUE, Double.MAX_VALUE, y1 );
			Segment sided3 = new Segment( -Double.MAX_VALUE, Double.MAX_VALUE, y2 );

			// the last child is placed on its own when alternating; the others alternate between two sides
			for ( EdgeCursor cr = node.outEdges();
					cr.ok();
					i++, cr.next() )
			{
				edge  = cr.edge();
				Node2  sub   = edge.target();
				DirectedShape lbl= getSubtreeShape( sub );

				// For the last child only: its connector Y is aligned with the edge's connection
				// point, and it is shifted in X by the smaller of its distances to the two base
				// lines, less outerSpacing.
				if ( alternating && off == i) {
					lbl.shiftY(
						getConnectionPoint( edge ).getY() -
						lbl.getConnectorY() );

					lbl.shiftX(
						Math.min(
								lbl.distanceTo( 0, sided ),
								lbl.distanceTo( 0, sided1 )
						) - outerSpacing );

					// connect parent line to child
					Connectors.EdgeConnector ls =
							createConnector( edge, lbl );

					lbl.update();
					ls.commit();
				} else if ( topness == 1) {
					lbl.placeAbove( sided2, innerSpacing );

					// connect parent line to child
					Connectors.EdgeConnector ls =
							createConnector( edge, lbl );

					ls.turnRight( 0 );
					lbl.update();
					lbl.keepAway( sided, outerSpacing );
					ls.commit();
					// Extending sided after the commit lets later keepAway calls on this side take
					// this child into account.
					lbl.extend( sided );

					topness = 0;
				} else {
					lbl.placeBelow( sided3, innerSpacing );

					// connect parent line to child
					Connectors.EdgeConnector ls =
							createConnector( edge, lbl );

					ls.turnLeft( 0 );
					lbl.update();
					lbl.keepAway( sided1, outerSpacing );
					ls.commit();
					lbl.extend( sided1 );

					topness = 1;
				}

				// Every placed child shape, the last one included, is merged into rl, which is the
				// returned shape.
				rl.merge( lbl );
			}
		}

		applyRouteStyle( node, side, rl );
		return rl;
	}

	private void
	applyRouteStyle( Node2 node, byte side, DirectedShape rl )
	{
		// A node with no incoming edge, such as the root, gets no port flags.
		if ( null == node.firstInEdge() ) {
			return;
		}

		GroupDataEdge gde =  getGroupData( node );

		Connectors.PortSides rls = createPortSides( node, rl );

		switch( side ) {
			case 0:
				switch( gde.getSide() ) {
					case 2:
						rls.setSouth( 0, true );
						rls.setEast( 0, true );
						break;
					case 4:
						rls.setEast( 0, true );
						break;
					case 8:
						rls.setWest( 0, true );
						break;
				}
				break;

			case 1:
				switch( gde.getSide() ) {
					case 1:
						rls.setNorth( 0, true );
						break;
					case 2:
						rls.setSouth( 0, true );
						break;
					case 8:
						rls.setWest( 0, true );
						rls.setNorth( 1, true );
						break;
				}
				break;

			// Only side 2 has a default: an incoming side not listed, such as 4, sets the east
			// flag at index 1.
			case 2:
				switch( gde.getSide() ) {
					case 1:
						rls.setNorth( 0, true );
						rls.setWest( 1, true );
						break;
					case 2:
						rls.setSouth( 0, true );
						rls.setEast( 1, true );
						break;
					case 8:
						rls.setWest( 1, true );
						break;
					default:
						rls.setEast( 1, true );
				}
				break;

			case 3:
				switch( gde.getSide() ) {
					case 1:
						rls.setNorth( 0, true );
						break;
					case 2:
						rls.setSouth( 0, true );
						break;
					case 4:
						rls.setEast( 0, true );
						rls.setNorth( 0, true );
						break;
				}
				break;
		}

		rl.update();
	}

	public boolean isAlternating()
	{
		return alternating;
	}

	public void setAlternating(boolean alternating) {
		this.alternating = alternating;
	}

	@Override
	public Comparator getComparator() {
		return null;
	}
}
