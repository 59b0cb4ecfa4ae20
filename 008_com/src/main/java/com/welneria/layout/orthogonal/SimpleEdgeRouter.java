/*
 * Builds the shape for one node from its stored layout node. Port flags come from the side stored
 * in the group data of the node's first incoming edge, and the side argument picks which connector
 * side is assigned. createRoute always returns null and apply does nothing, so route does all the
 * work.
 */
package com.welneria.layout.orthogonal;

import com.welneria.obf.graph.base.DataMap;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node2;
import com.welneria.labeling.placement.GroupDataEdge;
import com.welneria.labeling.placement.LayoutGraph;

public class SimpleEdgeRouter implements EdgeStyleSource {

	public LayoutProcessor
	createRoute(TreeLayoutBase layout, LayoutGraph na, Node2 root)
	{
		return null;
	}

	public void
	apply(
		Node2 root,
		DataMap      linker)
	{
		// nothing to do
	}

	public TreeLayoutBase.LayoutNode
	route(
		DataProvider nodeLayouts,
		DataProvider edgeLayouts,
		LayoutGraph     graph,
		Node2           node,
		byte          side)
	{
		// The value stored for node must be a TreeLayoutBase.LayoutNode, or the cast throws
		// ClassCastException.
		TreeLayoutBase.LayoutNode       nl = (TreeLayoutBase.LayoutNode)nodeLayouts.get( node );
		DirectedShape rl = new DirectedShape( EdgeRoutingStyle.RoutingDirection.DEFAULT, nl );
		Connectors.PortSides rls = new Connectors.PortSides( rl, rl);

		rl.update();

		Edge sge = node.firstInEdge();

		GroupDataEdge gde;
		// With no incoming edge, or no group data for it, gde falls back to
		// GroupDataEdge.create((byte)0), so it is never null in the switch below.
		if ( null == sge ) {
			gde = GroupDataEdge.create((byte)0);
		} else {
			gde = GroupDataEdge.forEdge(graph, sge);
			if ( null == gde ) {
				gde = GroupDataEdge.create((byte)0);
			}
		}

		// the side of the incoming edge selects the port flags, the side byte selects the connector side
		switch( side ) {
			// Example: side 0 with an incoming side of 2 sets the south and east flags at index 0,
			// then calls assignTop(1); an incoming side that is not listed sets no flag, but top
			// is still assigned.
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
				rls.assignTop( 1 );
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
						rls.setNorth( 0, true );
						break;
				}
				rls.assignRight( 1 );
				break;

			case 2:
				switch( gde.getSide() ) {
					case 1:
						rls.setNorth( 0, true );
						rls.setWest( 1, true );
						break;
					case 4:
						rls.setEast( 0, true );
						break;
					case 8:
						rls.setWest( 0, true );
						break;
				}
				rls.assignBottom( 1 );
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
				rls.assignLeft( 1 );
				break;
		}

		// A side outside 0 to 3 matches no case, so the shape is completed with no port flags and
		// no connector assignment.
		rl.update();
		rl.complete();
		return rl.toShape();
	}

}
