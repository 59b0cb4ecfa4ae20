/*
 * Builds rows with a LayerAssigner and an Orderer, then measures each row so getEdgeBounds can
 * find free vertical space around a node's row. layout must run first, because it fills rowIndex
 * and the per-row arrays that getRowIndex and getEdgeBounds read. Rows live in the private
 * RowList. Its Row2 entries record each node's row and position in a LabelLayout item, found
 * through ItemMapping. Partial nodes are placed in rows but left out of the row measurements.
 */
package layout.partial;

import core.geom.NodeSize;
import core.geom.Offset3;
import core.geom.Rect;
import core.graph.Cell;
import core.graph.CellList;
import core.graph.Edge;
import core.graph.EdgeCursor;
import core.graph.EdgeList;
import core.graph.EdgeMarks;
import core.graph.Node2;
import core.graph.NodeCursor;
import core.graph.NodeMarks;
import core.graph.NodePredicate;
import core.graph.NodeStack;
import core.layout.DecodeContext;
import core.layout.NodeBox;
import core.layout.hierarchic.LayerAssigner;
import core.layout.hierarchic.LayoutOptions;
import core.layout.hierarchic.constraints.EdgeData;
import core.layout.hierarchic.constraints.EdgeInfo;
import layout.hierarchic.constraints.ElementLookup;
import layout.hierarchic.constraints.Layer;
import core.layout.hierarchic.constraints.LayerConstraints;
import layout.hierarchic.constraints.LayerSequence;
import layout.hierarchic.constraints.NodeData;
import core.layout.hierarchic.constraints.NodeInfo;
import core.layout.hierarchic.constraints.Orderer;
import core.layout.model.Graph;
import core.layout.selection.NodeSelector;
import core.util.EdgeCollector;
import core.util.FlagArrayFactory;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the nodes of a graph to rows and records the vertical extent
 * of each row.
 */
class PartialRouter
{
	/**
	 * Padding added, together with gap and the node size, on each side of the box that
	 * computeBounds returns.
	 */
	private static final double MARGIN = 100.0d;

	/**
	 * Row of each node, -1 until layout places it; read by getRowIndex and getEdgeBounds.
	 */
	private NodeMarks rowIndex;
	/**
	 * Smallest y of the row's non-partial nodes; it starts at the graph's max y so that any node
	 * lowers it.
	 */
	private double[] rowTop;
	/**
	 * Largest y plus height of the row's non-partial nodes; it starts at the graph's min y.
	 */
	private double[] rowBottom;
	/**
	 * Average getWeight of the row's non-partial nodes, held as a sum until it is divided by their
	 * count.
	 */
	private double[] rowHeight;
	/**
	 * True when the row holds at least one non-partial node; getEdgeBounds skips rows where it is
	 * false.
	 */
	private boolean[] rowOccupied;
	/**
	 * Tallest node of the row, partial nodes included, or the non-partial span if that is larger.
	 */
	private double[] rowExtent;
	/**
	 * Space kept between a node's area and the neighboring rows; it also pads computeBounds.
	 */
	private double gap;

	/**
	 * Creates a new PartialRouter that will reserve the specified
	 * gap.
	 */
	PartialRouter( double gap )
	{
		this.gap = gap;
	}

	/**
	 * Assigns the nodes to rows and computes the extent of each row.
	 */
	public void layout( DecodeContext bh, NodeSelector partial )
	{
		// Read once; a nonzero value makes the row measurement below return on its first row.
		int DOUBLE_SPINE = LayoutKeys.FLAG;

		// Every node starts at row -1, so getRowIndex reports -1 for a node that no row receives.
		rowIndex = FlagArrayFactory.nodeMarks();
		Rectangle2D graphBounds = bh.getBounds();

		// create the data holders
		NodeMarks nm = FlagArrayFactory.nodeMarks();
		EdgeMarks em = FlagArrayFactory.edgeMarks();
		// nm gives each node a fresh item that the Row2 methods update with row and position; em
		// gets no values here.
		ItemMapping iMap = new ItemMapping( nm, em );
		NodeCursor nc = bh.getNodeCursor();
		for( ; nc.valid(); nc.next() )
		{
			Node2 n = nc.node();
			rowIndex.setValue( nc.node(), -1 );
			// Node and edge info are null, and the null style falls back to
			// SideConstraint.DEFAULT.
			LayoutItem item = new LabelLayout( null, null, null );
			nm.setValue( n, item );
		}
		LayerSequence rowList = new RowList( iMap );

		// collect the nodes to lay out and the partial nodes
		NodePredicate partialPredicate = bh.getPredicate( LayoutKeys.PARTIAL_KEY );
		EdgeCollector ec = new EdgeCollector( bh );
		NodeStack partialNodes = new NodeStack();
		// Nodes selected by partial go to the collector. Unselected nodes that match PARTIAL_KEY
		// go there too, and are also kept in partialNodes for the second collect call.
		for( NodeCursor nc2 = bh.getNodeCursor(); nc2.valid(); nc2.next() )
		{
			Node2 n = nc2.node();
			if( partial.selects( n ) )
			{
				ec.collect( n );
			}
			else
			{
				if( partialPredicate.matches( n ) )
				{
					partialNodes.add( n );
					ec.collect( n );
				}
			}
		}
		// Marked edges are also collected before rows are assigned.
		for( EdgeCursor ec2 = bh.getEdgeCursor(); ec2.valid(); ec2.next() )
		{
			Edge e = ec2.edge();
			if( e.isMarked() )
				ec.collect( e );
		}

		// Rows are built with a fixed spacing of 30.
		LayerAssigner la = new LayerAssigner();
		la.setSpacing( 30.0d );
		la.assign( bh, rowList, iMap );

		// After assignment, the partial nodes go to the collector again with true. Edges that are
		// marked, or that a non-null EDGE_PARTITION_KEY predicate rejects, are collected too.
		ec.collect( partialNodes, true );
		NodePredicate edgeFilter = bh.getPredicate( LayoutKeys.EDGE_PARTITION_KEY );
		for( EdgeCursor ec3 = bh.getEdgeCursor(); ec3.valid(); ec3.next() )
		{
			Edge e = ec3.edge();
			if( e.isMarked() || edgeFilter != null && !edgeFilter.matches( e ) )
				ec.collect( e );
		}

		// The PARTIAL_KEY predicate sits under LayerConstraints.ROUTE_KEY only while the Orderer
		// runs, then it is removed.
		bh.setData( LayerConstraints.ROUTE_KEY, partialPredicate );
		Orderer orderer = new Orderer( new LayoutOptions() );
		orderer.order( bh, rowList, iMap );
		bh.removeData( LayerConstraints.ROUTE_KEY );

		// calculate the dimensions of the rows
		rowTop = new double[ rowList.size() ];
		// Every array has one slot per row. rowHeight and rowExtent start at zero and rowOccupied
		// at false.
		rowBottom = new double[ rowList.size() ];
		rowExtent = new double[ rowList.size() ];
		rowHeight = new double[ rowList.size() ];
		rowOccupied = new boolean[ rowList.size() ];

		for( int r = 0; r < rowList.size(); ++r )
		{
			Layer row = rowList.get( r );
			// These inverted starting values let the first non-partial node set both; a row with
			// only partial nodes keeps them and stays unoccupied.
			rowTop[ r ] = graphBounds.getMaxY();
			rowBottom[ r ] = graphBounds.getMinY();
			int count = 0;
			// A nonzero flag returns here, leaving the arrays at their starting values and
			// skipping the flush at the end.
			if( DOUBLE_SPINE != 0 )
				return;
			else
			{
				// Every node of the row gets its row number, partial or not, and can raise
				// rowExtent by its own height.
				for( NodeCursor nc3 = row.getCursor().cursor(); nc3.valid(); nc3.next() )
				{
					Node2 n = nc3.node();
					rowExtent[ r ] = Math.max( rowExtent[ r ], bh.getHeight( n ) );
					rowIndex.setValue( n, r );

					// ignore all partial nodes from the calculations
					boolean isPartial = partialPredicate.matches( n );
					// Only non-partial nodes count toward the average weight and the vertical
					// span.
					if( !isPartial )
					{
						++count;
						rowHeight[ r ] += bh.getWeight( n );
						rowTop[ r ] = Math.min( rowTop[ r ], bh.getY( n ) );
						rowBottom[ r ] = Math.max( rowBottom[ r ],
							bh.getY( n ) + bh.getHeight( n ) );
						rowExtent[ r ] = Math.max( rowExtent[ r ], rowBottom[ r ] - rowTop[ r ] );
					}
				}
				// Dividing only when count is positive avoids dividing by zero; e.g. weights 10
				// and 20 give rowHeight 15.
				if( count > 0 )
				{
					rowOccupied[ r ] = true;
					rowHeight[ r ] /= count;
				}
			}
		}

		ec.flush();
	}

	/**
	 * Returns the row stored by layout, or -1 for a node that was not placed.
	 */
	public int getRowIndex( Node2 n )
	{
		return rowIndex.getIndex( n );
	}

	/**
	 * Returns the area between the nearest occupied rows above and below
	 * the row of the given node, or null if the node has no row.
	 */
	public Rect getEdgeBounds( Node2 n, DecodeContext bh, NodeMarks partial )
	{
		int DOUBLE_SPINE = LayoutKeys.FLAG;

		int r = rowIndex.getIndex( n );
		if( r < 0 )
			return null;

		// Padded box around all nodes matching partial, or all nodes if it is null; its top and
		// bottom apply when no occupied row lies on that side.
		Rectangle2D bounds = computeBounds( bh, n, partial );

		// determine the bounds of the nearest occupied rows above and below
		double topEdge = bounds.getMinY();
		double topHeight = bounds.getMinY();
		// Walks up to the nearest occupied row: its bottom plus gap becomes the top edge and its
		// average weight the fallback top. A nonzero flag leaves the box values in place.
		for( int r2 = r - 1; r2 >= 0; --r2 )
		{
			if( DOUBLE_SPINE != 0 )
				break;
			else
			{
				if( rowOccupied[ r2 ] )
				{
					topEdge = rowBottom[ r2 ] + gap;
					topHeight = rowHeight[ r2 ];
					break;
				}
			}
		}
		double bottomEdge = bounds.getMaxY();
		double bottomHeight = bounds.getMaxY();
		// Walks down past unoccupied rows; if it runs past the last row, the padded box's bottom
		// stays.
		int r3 = r + 1;
		while( true )
		{
			if( DOUBLE_SPINE != 0 )
				break;
			else
			{
				if( r3 < rowOccupied.length && !rowOccupied[ r3 ] )
				{
					++r3;
				}
				else
				{
					if( r3 < rowOccupied.length )
					{
						bottomEdge = rowTop[ r3 ] - gap;
						bottomHeight = rowHeight[ r3 ];
					}
					break;
				}
			}
		}

		// if there is not enough free space, fall back to the range between
		// the averages of the neighboring rows
		if( bottomEdge - topEdge <= bh.getHeight( n ) )
		{
			// When the gap between rows can't hold the node, the range between the neighboring
			// rows' rowHeight values is used if it is taller than the node.
			if( bottomHeight - topHeight > bh.getHeight( n ) )
			{
				return new Rect(
					// x
					bounds.getX(),

					// y
					topHeight,

					// width
					bounds.getWidth(),

					// height
					bottomHeight - topHeight );
			}
			else
			{
				// Otherwise a band one node high is centered on their midpoint; e.g. topHeight 10,
				// bottomHeight 16 and node height 20 give vis 14 and y = 3, so the band spans 3 to
				// 23 around 13.
				double vis = topHeight - bottomHeight + bh.getHeight( n );
				return new Rect(
					// x
					bounds.getX(),

					// y
					topHeight - vis * 0.5,

					// width
					bounds.getWidth(),

					// height
					bh.getHeight( n ) );
			}
		}
		else
		{
			// Enough room: e.g. a row above with bottom 100, a row below with top 200 and gap 10
			// give y 110 and height 80 for a 50-high node.
			return new Rect(
				// x
				bounds.getX(),

				// y
				topEdge,

				// width
				bounds.getWidth(),

				// height
				bottomEdge - topEdge );
		}
	}

	/**
	 * Unions the boxes of nodes matching partial, or of all nodes if it is null, and pads each
	 * side by gap, MARGIN and the given node's size. Example: boxes spanning x 0 to 50, gap 10 and
	 * node width 20 give x = -130 and width 50 + 260 = 310. With no match, it returns a node-sized
	 * box at the origin.
	 */
	private Rectangle2D computeBounds( DecodeContext bh, Node2 n, NodePredicate partial )
	{
		int DOUBLE_SPINE = LayoutKeys.FLAG;
		NodeSize size = bh.getNodeSize( n );
		boolean none = true;
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		NodeCursor nc = bh.getNodeCursor();
		while( true )
		{
			// A nonzero flag ends the scan before any node, so the node-sized box at the origin is
			// returned.
			if( DOUBLE_SPINE != 0 )
				break;
			else
			{
				if( !nc.valid() )
					break;
				Node2 node = nc.node();
				if( partial == null || partial.matches( node ) )
				{
					NodeBox box = bh.getNodeBox( node );
					minx = Math.min(minx, box.getX());
					miny = Math.min(miny, box.getY());
					maxx = Math.max(maxx, box.getX() + box.getWidth());
					maxy = Math.max(maxy, box.getY() + box.getHeight());
					none = false;
				}
				nc.next();
			}
		}
		if( none )
		{
			return new Rectangle2D.Double(
				// x
				0.0,

				// y
				0.0,

				// width
				size.getWidth(),

				// height
				size.getHeight() );
		}
		else
		{
			double x = minx - gap - size.getWidth() - MARGIN;
			double y = miny - gap - size.getHeight() - MARGIN;
			double w = maxx - minx + ( gap + MARGIN + size.getWidth() ) * 2.0d;
			double h = maxy - miny + ( gap + MARGIN + size.getHeight() ) * 2.0d;
			return new Rectangle2D.Double( x, y, w, h );
		}
	}

	/**
	 * LayerSequence backed by a list of Row2. Inserting or removing before the end sets dirty, so
	 * row indices are renumbered lazily on the next Row2.getIndex call.
	 */
	private static final class RowList implements LayerSequence
	{
		final List rows = new ArrayList();
		final ElementLookup mapping;
		boolean dirty;

		RowList( ElementLookup map )
		{
			this.mapping = map;
		}

		/**
		 * The copy shares the mapping but starts with no rows.
		 */
		public LayerSequence copy()
		{
			return new RowList( mapping );
		}

		public Layer get( int index )
		{
			return ( Layer ) rows.get( index );
		}

		/**
		 * Inserting inside the list marks indices stale; appending at index size keeps them valid;
		 * any larger index throws.
		 */
		public Layer add( byte type, int index )
		{
			if( rows.size() > index )
			{
				Row2 row = new Row2( type, index );
				rows.add( index, row );
				dirty = true;
				return row;
			}
			else if( rows.size() == index )
			{
				Row2 row = new Row2( type, index );
				rows.add( row );
				return row;
			}
			else
				throw new IndexOutOfBoundsException();
		}

		/**
		 * Removing any row but the last marks indices stale; the removed row gets index -1.
		 */
		public void remove( int index )
		{
			try
			{
				if( index < rows.size() - 1 )
					dirty = true;
			}
			catch( IndexOutOfBoundsException e )
			{
				throw e;
			}
			( ( Row2 ) rows.remove( index ) ).index = -1;
		}

		public int size()
		{
			return rows.size();
		}

		/**
		 * Sets each row's index to its list position and clears dirty. A nonzero flag returns
		 * after the first row with dirty still set.
		 */
		void reindex()
		{
			int NOT_TESTED = LayoutKeys.FLAG;

			if( dirty )
			{
				int i = 0;
				while( true )
				{
					Row2 row;
					try
					{
						if( i < rows.size() )
							row = ( Row2 ) rows.get( i );
						else
							break;
						row.index = i;
					}
					catch( IndexOutOfBoundsException e )
					{
						throw e;
					}
					i++;
					if( NOT_TESTED != 0 )
						return;
				}

				dirty = false;
			}
		}

		/**
		 * One row: its nodes in order, its edges and a kind byte. index is the row's list
		 * position, refreshed through getIndex.
		 */
		final class Row2 implements Layer
		{
			int index;
			NodeStack nodes = new NodeStack();
			byte side;
			EdgeList edges = new EdgeList();

			public Row2( byte side, int index )
			{
				this.index = index;
				this.side = side;
			}

			/**
			 * Unlinks the node and renumbers the other nodes' items from 0 in order. A nonzero
			 * flag stops after the first cell.
			 */
			public void removeNode( Node2 node )
			{
				int DOUBLE_SPINE = LayoutKeys.FLAG;

				// remove the node and renumber the remaining nodes
				int nextIndex = 0;
				Cell c = nodes.first();
				while( c != null )
				{
					Node2 curNode = ( Node2 ) c.getItem();
					if( curNode == node )
					{
						nodes.remove( c );
					}
					else
					{
						LayoutItem item = ( LayoutItem ) mapping.lookupNodeData( curNode );
						item.setIndex( nextIndex++ );
					}
					c = c.getNext();
					if( DOUBLE_SPINE != 0 )
						break;
				}
			}

			/**
			 * The node's item must already be in the mapping. It gets this row and the next free
			 * position before the node is appended, so positions run 0, 1, 2.
			 */
			public void addNode( Node2 node )
			{
				// set row/index-information on layout item ...
				LayoutItem item = ( LayoutItem ) mapping.lookupNodeData( node );
				item.setRow( this );
				item.setIndex( nodes.size() );

				// add node to this row
				nodes.add( node );
			}

			public Graph getGraph()
			{
				return null;
			}

			public void setGraph( Graph g )
			{
			}

			/**
			 * Renumbers first if an insertion or removal left the indices stale.
			 */
			public int getIndex()
			{
				try
				{
					if( dirty )
						reindex();
				}
				catch( IllegalStateException e )
				{
					throw e;
				}
				return index;
			}

			public NodeStack getCursor()
			{
				return nodes;
			}

			public byte getKind()
			{
				return side;
			}

			/**
			 * Writes the new order into the existing cells in place and sets each node's item
			 * position; throws if the sizes differ.
			 */
			public void reorder( CellList newOrder )
			{
				int DOUBLE_SPINE = LayoutKeys.FLAG;

				// check size
				try
				{
					if( newOrder.size() != nodes.size() )
						throw new IllegalArgumentException();
				}
				catch( IllegalStateException e )
				{
					throw e;
				}

				int index = 0;
				Cell newCell = newOrder.first();
				Cell oldCell = nodes.first();

				while( newCell != null )
				{
					Node2 newNode = ( Node2 ) newCell.getItem();
					oldCell.setItem( newNode );
					LayoutItem item = ( LayoutItem ) mapping.lookupNodeData( newNode );
					item.setIndex( index++ );
					newCell = newCell.getNext();
					oldCell = oldCell.getNext();
					if( DOUBLE_SPINE != 0 )
						break;
				}
			}

			public CellList getEdges()
			{
				return edges;
			}

			public void addEdge( Edge edge )
			{
				edges.add( edge );
			}

			/**
			 * Removes this row from its list. A row already removed has index -1 and throws
			 * IllegalStateException.
			 */
			public void clear()
			{
				try
				{
					if( index < 0 )
						throw new IllegalStateException();
				}
				catch( IllegalStateException e )
				{
					throw e;
				}
				RowList.this.remove( getIndex() );
			}
		}
	}

	/**
	 * Finds node and edge items in the marks that layout filled, cast to NodeData and EdgeData.
	 */
	private static final class ItemMapping implements ElementLookup
	{
		NodeMarks nodeRows;
		EdgeMarks edgeMap;

		public ItemMapping( NodeMarks nodeRows, EdgeMarks edgeMap )
		{
			this.nodeRows = nodeRows;
			this.edgeMap = edgeMap;
		}

		public EdgeData lookupEdgeData( Edge key )
		{
			return ( EdgeData ) edgeMap.getValue( key );
		}

		public NodeData lookupNodeData( Node2 key )
		{
			return ( NodeData ) nodeRows.getValue( key );
		}
	}

	/**
	 * Base item that stores the row, the position and the last added node. Bend, edge and
	 * side-point operations return empty values or throw UnsupportedOperationException.
	 */
	private static abstract class AbstractLayout implements LayoutItem
	{
		Layer row;
		int index;
		final NodeInfo nodeInfo;
		EdgeInfo edgeInfo;
		Node2 currentNode;

		AbstractLayout( NodeInfo nodeInfo, EdgeInfo edgeInfo )
		{
			this.nodeInfo = nodeInfo;
			this.edgeInfo = edgeInfo;
		}

		public LayerConstraints.SideConstraint getSideConstraint()
		{
			return LayerConstraints.SideConstraint.DEFAULT;
		}

		public final EdgeInfo getCursor()
		{
			return edgeInfo;
		}

		public final NodeInfo getKind()
		{
			return nodeInfo;
		}

		public Edge getEdge()
		{
			throw new UnsupportedOperationException();
		}

		public Node2 getNode()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Row2.addNode must have set the row first, or this fails on null.
		 */
		public int getRowIndex()
		{
			return row.getIndex();
		}

		public Node2 getSourceNode()
		{
			return null;
		}

		public int getIndex()
		{
			return index;
		}

		public Node2 getNode2()
		{
			return currentNode;
		}

		public LayerSequence getRowList()
		{
			return null;
		}

		public Cell getFirstBend()
		{
			return null;
		}

		public int bendCount()
		{
			return 0;
		}

		public Object clear()
		{
			return null;
		}

		public void setRow( Layer row )
		{
			this.row = row;
		}

		public void setEdgeInfo( EdgeInfo ei )
		{
			this.edgeInfo = ei;
		}

		public Cell getOrCreateBend( Edge edge )
		{
			throw new UnsupportedOperationException();
		}

		public Offset3 findSidePoint( int side )
		{
			return null;
		}

		public Offset3 createSidePoint( int side, NodeBox box )
		{
			throw new UnsupportedOperationException();
		}

		public void removeBend( Cell bend )
		{
			throw new UnsupportedOperationException();
		}

		public void addNode( Node2 node )
		{
			currentNode = node;
		}

		public void setEdge( Edge edge )
		{
			throw new UnsupportedOperationException();
		}

		public void setIndex( int index )
		{
			this.index = index;
		}

		public void setNode( Node2 node )
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Adds bends and four side points to the base item, each created on first use.
	 */
	private static class LabelLayout extends AbstractLayout implements LayoutItem
	{
		CellList bends;
		Offset3[] sidePoints;
		final LayerConstraints.SideConstraint style;

		LabelLayout( NodeInfo nodeInfo, EdgeInfo edgeInfo, LayerConstraints.SideConstraint style )
		{
			super( nodeInfo, edgeInfo );
			if( style == null )
				style = LayerConstraints.SideConstraint.DEFAULT;
			this.style = style;
		}

		public LayerConstraints.SideConstraint getSideConstraint()
		{
			return style;
		}

		public byte getGraph()
		{
			return 0;
		}

		public Cell getFirstBend()
		{
			return bends != null ? bends.first() : null;
		}

		public Cell getOrCreateBend( Edge edge )
		{
			if( bends == null )
				bends = new CellList();
			return bends.addCell( edge );
		}

		public void removeBend( Cell bend )
		{
			bends.remove( bend );
		}

		public int bendCount()
		{
			return bends != null ? bends.size() : 0;
		}

		public Offset3 findSidePoint( int side )
		{
			if( sidePoints == null )
				return null;
			return sidePoints[ side ];
		}

		/**
		 * Creates the point for sides 0 to 3 once, then returns the cached one; e.g. a 40 by 20
		 * box gives side 1 the offset (0, 20, 40).
		 */
		public Offset3 createSidePoint( int side, NodeBox box )
		{
			if( sidePoints == null )
				sidePoints = new Offset3[ 4 ];
			if( sidePoints[ side ] == null )
				switch( side )
				{
					case 0:
						sidePoints[ side ] = new Offset3( 0.0d, box.getWidth(), 0.0d );
						break;
					case 1:
						sidePoints[ side ] = new Offset3( 0.0d, box.getHeight(), box.getWidth() );
						break;
					case 2:
						sidePoints[ side ] = new Offset3( 0.0d, box.getWidth(), box.getHeight() );
						break;
					case 3:
						sidePoints[ side ] = new Offset3( 0.0d, box.getHeight(), 0.0d );
						break;
				}
			return sidePoints[ side ];
		}
	}

	/**
	 * Node item operations that the rows use on top of NodeData.
	 */
	private interface LayoutItem extends NodeData
	{
		void setRow( Layer row );
		void setIndex( int index );
		void addNode( Node2 node );
		void setEdgeInfo( EdgeInfo ei );
		Cell getOrCreateBend( Edge edge );
		void removeBend( Cell c );
	}
}
