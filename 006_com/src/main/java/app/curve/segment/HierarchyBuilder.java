package app.curve.segment;

import app.layout.LayoutGraph;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// builds a parent-child hierarchy of layout nodes from the grouping information of a graph
class HierarchyBuilder extends LayoutNode // root of the hierarchy
{
	LayoutGraph graph; // original graph
	ElementLookup nodeData; // lookup in which to store additional node data
	TypedStore clusterMap; // mapping of group nodes to their layout nodes
	ArrayList layerNodes; // collection of all layout nodes, including the root
	Graph edgeMap;
	boolean hasLayers = true; // whether a group hierarchy is available

	HierarchyBuilder( LayoutContext kit, LayoutGraph inputGraph, ElementLookup data )
	{
		super( kit, null );

		this.graph = inputGraph;
		this.nodeData = data;

		layerNodes = new ArrayList();

		DataProvider groupInfo = inputGraph.getDataProvider( GroupingKeys.GROUP_KEY );
		DataProvider sortData = inputGraph.getDataProvider( GroupingKeys.NODE_ID_KEY );
		DataProvider parentData = inputGraph.getDataProvider( GroupingKeys.PARENT_NODE_ID_KEY );

		// do not build a hierarchy if no grouping data is provided
		if( groupInfo == null || sortData == null || parentData == null )
		{
			hasLayers = false;
			return;
		}

		clusterMap = DataFactory.createMap();

		GroupHelper helper = new GroupHelper( inputGraph );

		// maps node ids to layout nodes (for group nodes) or to the nodes themselves
		HashMap objectToLayer = new HashMap();

		layerNodes.add( this ); // the root node
		// The null key maps to the root, so lookups for a null group node resolve to this root.
		clusterMap.setObject( null, this ); // (for the root node)

		NodeCursor nc = inputGraph.nodes();

		while( nc.ok() )
		{
			final Node3 element = nc.node();
			Object key = sortData.get( element );

			// only group nodes with children get their own layout node
			if( helper.isGroupNode( element ) && !helper.getChildren( element ).isEmpty() )
			{
				LayoutNode layerNode = new LayoutNode( kit, element );

				objectToLayer.put( key, layerNode );
				layerNodes.add( layerNode );
				clusterMap.setObject( element, layerNode );
			}
			else
			{
				// add it directly, not as a grouping cluster
				objectToLayer.put( key, element );
			}

			nc.next();
		}

		// find the first node whose parent is unknown
		nc = inputGraph.nodes();

		while( nc.ok() )
		{
			final Node3 element = nc.node();
			Object key = parentData.get( element );

			// The key found here is not used after the loop, so this pass does not change the
			// hierarchy.
			if( !objectToLayer.containsKey( key ) )
			{
				final Object rootKey = key;
				break;
			}

			nc.next();
		}

		nc = inputGraph.nodes();

		while( nc.ok() )
		{
			final Node3 element = nc.node();
			Object orderKey = sortData.get( element );
			Object parentKey = parentData.get( element );

			// Group nodes with children map to their LayoutNode and all others to the Node3
			// itself; addToNode accepts either kind.
			Object node = objectToLayer.get( orderKey ); // the node or layout node for this id
			Object parent = objectToLayer.get( parentKey );

			// nodes without a known parent belong to the root
			if( parent == null )
				parent = this;

			// The node data must be a PortData for every node of the graph, or this cast fails.
			PortData cn = (PortData) nodeData.getNodeInfo( element );
			// The root's groupNode is null, so top-level nodes get a null group node, which is the
			// key under which the root was stored in clusterMap.
			cn.setGroupNode( ( (LayoutNode) parent ).groupNode );

			addToNode( node, (LayoutNode) parent );

			nc.next();
		}

		// do not process as hierarchy if it consists of the root node only
		if( layerNodes.size() <= 1 )
			hasLayers = false;

		helper.dispose();
	}

	void assignNodeLayers( SegmentView segmentInfo, LayoutSink sink )
	{
		int currentSegment = 0;

		while( currentSegment < segmentInfo.size() )
		{
			final LayerInfo segment = segmentInfo.get( currentSegment );

			assignLayer( segment, segment.getNodes().firstCell(), sink, this );

			currentSegment++;
		}
	}

	// determines the first and last (real) layer of every layout node
	void collectLayerItems( SegmentView layerData, TypedStore excluded )
	{
		// first: reset the layer bounds
		for( LayoutNode node : (ArrayList<LayoutNode>) layerNodes )
		{
			node.firstLayer = null;
			node.lastLayer = null;
			node.firstRealLayer = null;
			node.lastRealLayer = null;
		}

		// second: collect the layers of the nodes for their layout nodes
		for( int index = 0; index < layerData.size(); index++ )
		{
			LayerInfo layerInfo = layerData.get( index );

			ElementList nodesOfLayer = layerInfo.getNodes();

			ListCell nc = nodesOfLayer.firstCell();

			while( nc != null )
			{
				final Node3 element = (Node3) nc.getInfo();

				if( excluded == null || !excluded.getBoolean( element ) )
				{
					// resolveNode never returns null for a Node3; it either finds a layout node or
					// throws, so the branch below is not reached for plain nodes.
					LayoutNode clusterNode = resolveNode( element );

					if( clusterNode == null )
					{
						NodeData cn = nodeData.getNodeInfo( element );
						clusterNode = context.getLayoutNode( cn.getGroupNode() );
					}

					if( clusterNode.firstLayer == null )
						clusterNode.firstLayer = layerInfo;

					// layers of type 2 and 3 do not count as real layers
					if( clusterNode.firstRealLayer == null && layerInfo.getType() != 2 && layerInfo.getType() != 3 )
						clusterNode.firstRealLayer = layerInfo;

					if( layerInfo.getType() != 2 && layerInfo.getType() != 3 )
						clusterNode.lastRealLayer = layerInfo;

					clusterNode.lastLayer = layerInfo;
				}

				nc = nc.succ();
			}
		}

		finishLayerAssignment();
	}

	// assigns the nodes of simple paths to the deepest layout node shared by both path ends
	void routeEdgeBends( ElementLookup clusterMap )
	{
		TypedStore simplePaths = DataFactory.createBooleanMap( new boolean[ graph.nodeCount() ] );

		NodeCursor nc = graph.nodes();

		while( nc.ok() )
		{
			Node3 element = nc.node();
			PortData node = (PortData) clusterMap.getNodeInfo( element );

			if( node.getType() == 1 )
			{
				Edge edge = node.getEdge();

				// is the first node of a simple path
				if( !simplePaths.getBoolean( element )
					&& element.firstInEdge().source() == edge.source() )
				{
					simplePaths.setBoolean( element, true );

					// track the path forward
					while( node.getType() == 1 )
					{
						Node3 inNode = edge.source();
						Node3 outNode = edge.target();

						ChainList inList = findParentChain( inNode );
						ChainList outList = findParentChain( outNode );

						// walk down from the root while both chains share the same layout node
						LayoutNode lowest = this;

						// Both chains end at the root side, so popping matching tails walks down
						// from the root; lowest ends as the deepest layout node containing both
						// ends, or this root if they share nothing else.
						while( !inList.isEmpty() && !outList.isEmpty() && inList.peekLast() == outList.peekLast() )
						{
							lowest = (LayoutNode) inList.popLast();
							outList.popLast();
						}

						node.setGroupNode( lowest.groupNode );

						int layer = node.getLayer();

						ListCell ic = inList.firstCell();

						// attach to the first node that reaches the layer
						while( ic != null )
						{
							LayoutNode n = (LayoutNode) ic.getInfo();

							// The remaining inList entries run from innermost outward, so the
							// first one whose last layer reaches the node's layer is the deepest
							// that still spans it.
							if( n.lastLayer.getIndex() >= layer )
							{
								node.setGroupNode( n.groupNode );
								break;
							}

							ic = ic.succ();
						}

						// A match in the source chain is overridden by a match here, so the target
						// side takes precedence.
						ic = outList.firstCell();

						// attach to the first node that starts at or before the layer
						while( ic != null )
						{
							LayoutNode n = (LayoutNode) ic.getInfo();

							if( n.firstLayer.getIndex() <= layer )
							{
								node.setGroupNode( n.groupNode );
								break;
							}

							ic = ic.succ();
						}

						// move on along the path
						element = element.firstOutEdge().target();
						node = (PortData) clusterMap.getNodeInfo( element );
					}
				}
			}

			nc.next();
		}

		boolean clampPorts = context.isClampingEnabled();

		nc = graph.nodes();

		while( nc.ok() )
		{
			Node3 element = nc.node();
			NodeData nodeProps = clusterMap.getNodeInfo( element );

			if( nodeProps.getType() == 1 )
			{
				resolveNode( element ).addChild( element );

				if( clampPorts )
					attachPorts( nodeProps.getGroupNode(), (PortData) nodeProps );
			}

			nc.next();
		}
	}

	// keeps the sortable item of the given data within the bounds of the node
	void attachPorts( Node3 nativeNode, PortData edgeData )
	{
		SortableItem portSide = edgeData.getSortableItem();
		SortableItem inner = context.getLowerBound( nativeNode );
		SortableItem outer = context.getUpperBound( nativeNode );

		if( portSide != null )
		{
			int itemIndex = portSide.getIndex();

			// If both bounds apply, outer is checked last and wins.
			if( inner != null && inner.getIndex() > itemIndex )
				edgeData.setSortableItem( inner );

			if( outer != null && outer.getIndex() < itemIndex )
				edgeData.setSortableItem( outer );
		}
	}

	// the layout nodes containing the given node, from the innermost one up to the root
	ChainList findParentChain( Node3 node )
	{
		ChainList list = new ChainList();
		LayoutNode layerNode = resolveNode( node );

		while( layerNode != null )
		{
			list.add( layerNode );
			// Passing a LayoutNode gives its parent layout node; the root returns null, which ends
			// the chain.
			layerNode = resolveNode( layerNode );
		}

		return list;
	}

	// sets the group node of the given node to that of the layout node
	void setNodeLayer( Node3 source, LayoutNode target )
	{
		PortData edgeData = (PortData) nodeData.getNodeInfo( source );

		edgeData.setGroupNode( target.groupNode );
	}

	// the layout node that contains the given node or layout node
	LayoutNode resolveNode( Object nativeElement )
	{
		if( nativeElement instanceof LayoutNode )
		{
			nativeElement = ( (LayoutNode) nativeElement ).groupNode;

			if( nativeElement == null )
				// the root has no parent
				return null;
		}

		if( nativeElement instanceof Node3 )
		{
			NodeData cn = nodeData.getNodeInfo( (Node3) nativeElement );

			Node3 groupNode = cn.getGroupNode();
			LayoutNode layerNode = context.getLayoutNode( groupNode );

			if( layerNode != null )
				return layerNode;
		}

		// Reached when a Node3's group node has no layout node, and for an object that is neither
		// a LayoutNode nor a Node3.
		throw new IllegalStateException( "Item has no parent" );
	}

	void addToNode( Object nativeElement, LayoutNode newElement )
	{
		newElement.addChild( nativeElement );
	}

	// returns if a group hierarchy is available
	public boolean isLayered()
	{
		return hasLayers;
	}

	boolean tryMergeEdge( Edge edge, ElementLookup nodeInfo )
	{
		final Node3 source = edge.source();
		final Node3 target = edge.target();

		NodeData sourceData = nodeInfo.getNodeInfo( source );
		NodeData targetData = nodeInfo.getNodeInfo( target );

		LayoutNode sharedLayer = null;

		// Type 9 targets and type 8 sources are linked through getRelatedNode to a node that may
		// be of type 15.
		if( targetData.getType() == 9 )
		{
			Node3 real = targetData.getRelatedNode();
			NodeData realProps = nodeInfo.getNodeInfo( real );

			if( realProps.getType() == 15 )
			{
				final LayoutNode layer = this.resolveNode( real );
				final Node3 input = sourceData.getType() == 8
					? sourceData.getRelatedNode()
					: source;

				// The shared layout node is the parent of the layout node that contains the
				// related node, used only when the other end lies inside that group node.
				if( context.isDescendant( input, layer.groupNode ) )
					sharedLayer = this.resolveNode( layer );
			}
		}

		// The target side is tried first; the source side is tried only if it found nothing.
		if( sharedLayer == null && sourceData.getType() == 8 )
		{
			Node3 real = sourceData.getRelatedNode();
			NodeData realProps = nodeInfo.getNodeInfo( real );

			if( realProps.getType() == 15 )
			{
				final LayoutNode layer = this.resolveNode( real );
				final Node3 output = targetData.getType() == 9
					? targetData.getRelatedNode()
					: target;

				if( context.isDescendant( output, layer.groupNode ) )
					sharedLayer = this.resolveNode( layer );
			}
		}

		if( sharedLayer != null )
		{
			if( targetData.getType() == 9 )
			{
				this.setNodeLayer( target, sharedLayer );
				sharedLayer.addChild( target );
				this.attachPorts( sharedLayer.groupNode, (PortData) targetData );
			}

			if( sourceData.getType() == 8 )
			{
				this.setNodeLayer( source, sharedLayer );
				sharedLayer.addChild( source );
				this.attachPorts( sharedLayer.groupNode, (PortData) sourceData );
			}

			return true;
		}

		return false;
	}

	// assigns the virtual nodes of all edges to their layout nodes
	public void placeEdgeNodes( SegmentView layerData, ElementLookup nodeData )
	{
		EdgeCursor ec = graph.edges();

		while( ec.ok() )
		{
			final Edge edge = ec.edge();

			if( !tryMergeEdge( edge, nodeData ) )
			{
				final Node3 source = edge.source();
				final Node3 target = edge.target();

				NodeData sourceData = nodeData.getNodeInfo( source );
				NodeData targetData = nodeData.getNodeInfo( target );

				if( targetData.getType() == 9 )
				{
					final Node3 firstEdge = targetData.getRelatedNode();
					final NodeData nodeProps = nodeData.getNodeInfo( firstEdge );
					// Two steps up: the layout node containing the related node, then its parent.
					final LayoutNode owningLayer = resolveNode( resolveNode( firstEdge ) );

					if( nodeProps.getType() == 15 && sourceData.getType() == 8
						&& sourceData.getLayer() >= owningLayer.firstLayer.getIndex()
						&& sourceData.getLayer() <= owningLayer.lastLayer.getIndex() )
					{
						// both ends lie within the layers of the same layout node
						setNodeLayer( target, owningLayer );
						setNodeLayer( source, owningLayer );

						owningLayer.addChild( target );
						attachPorts( owningLayer.groupNode, (PortData) sourceData );

						owningLayer.addChild( source );
						attachPorts( owningLayer.groupNode, (PortData) targetData );
					}
					else
					{
						LayoutNode inputNode;

						if( sourceData.getType() == 8 )
						{
							final Node3 firstEdge2 = sourceData.getRelatedNode();

							if( nodeData.getNodeInfo( firstEdge2 ).getType() == 15 )
								inputNode = resolveNode( resolveNode( firstEdge2 ) );
							else
								inputNode = resolveNode( sourceData.getRelatedNode() );

							setNodeLayer( source, inputNode );
							inputNode.addChild( source );
							attachPorts( inputNode.groupNode, (PortData) sourceData );
						}
						else
						{
							inputNode = resolveNode( source );
						}

						// move up until a layout node reaches the layer of the target
						int layer = targetData.getLayer();

						// If no layout node on the way reaches the target layer, the loop stops at
						// this root.
						while( inputNode != this )
						{
							if( inputNode.lastLayer.getIndex() >= layer )
								break;

							inputNode = resolveNode( inputNode );
						}

						setNodeLayer( target, inputNode );
						inputNode.addChild( target );
						attachPorts( inputNode.groupNode, (PortData) targetData );
					}
				}
				else if( sourceData.getType() == 8 )
				{
					LayoutNode tmp = resolveNode( target );
					int layer = sourceData.getLayer();

					// move up until a layout node starts at or before the layer of the source
					while( tmp != this )
					{
						// If no layout node on the way starts early enough, the source ends up on
						// this root.
						if( tmp.firstLayer.getIndex() <= layer )
							break;

						tmp = resolveNode( tmp );
					}

					setNodeLayer( source, tmp );
					tmp.addChild( source );
					attachPorts( tmp.groupNode, (PortData) sourceData );
				}
			}

			ec.next();
		}
	}

	// assigns the self loop nodes to the layout node of their ends
	public void placeSelfLoops( SegmentView layerData, ElementLookup nodeData )
	{
		NodeCursor nc = graph.nodes();

		while( nc.ok() )
		{
			Node3 node = nc.node();
			NodeData nodeProps = nodeData.getNodeInfo( node );

			if( nodeProps.getType() == 10 )
			{
				Node3 owningElement = node.firstInEdge().source();
				NodeData owningProps = nodeData.getNodeInfo( owningElement );

				final NodeData trgProps = nodeData.getNodeInfo( node.firstOutEdge().target() );

				LayoutNode layer = resolveNode( owningElement );

				// When the two group nodes are unrelated and different, the layout node of the
				// owning element is kept.
				if( owningProps.getType() == 15 && trgProps.getType() == 15 )
				{
					// take the inner one of both group nodes
					if( context.isDescendant( owningProps.getGroupNode(), trgProps.getGroupNode() ) )
					{
						layer = resolveNode( trgProps.getGroupNode() );
					}
					else if( context.isDescendant( trgProps.getGroupNode(), owningProps.getGroupNode() ) )
					{
						layer = resolveNode( owningProps.getGroupNode() );
					}
					else if( trgProps.getGroupNode() == owningProps.getGroupNode() )
					{
						// both ends come from the same group
						layer = resolveNode( owningProps.getGroupNode() );
					}
				}
				else if( owningProps.getType() == 15 )
				{
					layer = resolveNode( owningProps.getGroupNode() );
				}
				else if( trgProps.getType() == 15 )
				{
					layer = resolveNode( trgProps.getGroupNode() );
				}

				setNodeLayer( node, layer );
				layer.addChild( node );

				attachPorts( layer.groupNode, (PortData) nodeProps );
			}

			nc.next();
		}
	}

	public void placeGroupNodes( SegmentView layerData, ElementLookup nodeData )
	{
		for( int index = 0; index < layerData.size(); index++ )
		{
			ListCell cell = getLayerItems( index ).firstCell();

			while( cell != null )
			{
				// Only nested layout nodes are arranged; plain nodes in the same list are skipped.
				if( cell.getInfo() instanceof LayoutNode )
				{
					( (LayoutNode) cell.getInfo() ).arrangeLayer( layerData, index, nodeData );
				}

				cell = cell.succ();
			}
		}
	}

	/**
	 * returns the layout node on which the given node of the given layer is placed,
	 * or null if no candidate spans that layer
	 */
	private LayoutNode findCommonAncestor( int index, Node3 node, boolean cyclesTest )
	{
		// With cyclesTest false a layout node may start one layer after the index and still count;
		// with true it may end one layer before. For example, with index 5 and cyclesTest true, a
		// node whose last layer is 4 qualifies (4 + 1 >= 5).
		int lowerSlack = !cyclesTest ? 1 : 0;
		int upperSlack = cyclesTest ? 1 : 0;

		HashMap nodeToIndex = new HashMap(); // candidate -> depth in its parent chain
		HashSet visitedNodes = new HashSet();
		ElementList sortedTuples = collectPath( node, true );
		HashMap membershipCounter = new HashMap(); // layout node -> number of path nodes it contains directly
		ChainList candidates = new ChainList();

		Cursor2 cursor = sortedTuples.nodeCursor();

		while( cursor.ok() )
		{
			Node3 no = ( (NodeCursor) cursor ).node();
			LayoutNode layerNode = resolveNode( no );

			if( layerNode != null )
			{
				if( membershipCounter.containsKey( layerNode ) )
				{
					int n = (Integer) membershipCounter.get( layerNode );
					membershipCounter.put( layerNode, new Integer( n + 1 ) );
				}
				else
				{
					membershipCounter.put( layerNode, new Integer( 1 ) );
				}
			}

			ChainList path = findParentChain( no );
			// Depth counts down from the chain length: in a chain of three entries the innermost
			// gets depth 3 and the root depth 1, so a larger depth means a deeper layout node.
			int treeDepth = path.size();
			ListCell cell = path.firstCell();

			while( cell != null )
			{
				LayoutNode parent = (LayoutNode) cell.getInfo();

				// only layout nodes that span the layer are candidates
				if( parent.lastLayer.getIndex() + upperSlack >= index
					&& parent.firstLayer.getIndex() - lowerSlack <= index
					&& !visitedNodes.contains( parent ) )
				{
					// visitedNodes keeps each candidate once, so the depth recorded is the one
					// from the first path node whose chain reached it.
					candidates.add( parent );
					visitedNodes.add( parent );
					nodeToIndex.put( parent, new Integer( treeDepth ) );
				}

				treeDepth--;
				cell = cell.succ();
			}

			cursor.next();
		}

		if( cyclesTest )
		{
			// a candidate that directly contains every path node
			cursor = candidates.cursor();

			while( cursor.ok() )
			{
				LayoutNode layerNode = (LayoutNode) cursor.current();

				// The count only covers path nodes whose innermost layout node is this candidate,
				// so a match means every collected path node lies directly in it.
				if( membershipCounter.containsKey( layerNode )
					&& ( (Integer) membershipCounter.get( layerNode ) ).intValue() == sortedTuples.size() )
					return layerNode;

				cursor.next();
			}
		}

		// collect the candidates of the other direction
		sortedTuples = collectPath( node, false );

		ChainList candidates2 = new ChainList();
		// Filled only in the second pass with candidates already seen in the first, so it holds
		// the layout nodes that span the layer in both directions.
		ChainList candidates3 = new ElementList(); // candidates found in both directions
		visitedNodes.clear();
		membershipCounter.clear();

		cursor = sortedTuples.nodeCursor();

		while( cursor.ok() )
		{
			Node3 no = ( (NodeCursor) cursor ).node();
			LayoutNode layerNode = resolveNode( no );

			if( layerNode != null )
			{
				if( membershipCounter.containsKey( layerNode ) )
				{
					int n = (Integer) membershipCounter.get( layerNode );
					membershipCounter.put( layerNode, new Integer( n + 1 ) );
				}
				else
				{
					membershipCounter.put( layerNode, new Integer( 1 ) );
				}
			}

			ChainList path = findParentChain( no );
			int treeDepth = path.size();
			ListCell cell = path.firstCell();

			while( cell != null )
			{
				LayoutNode parent = (LayoutNode) cell.getInfo();

				if( parent.lastLayer.getIndex() + upperSlack >= index
					&& parent.firstLayer.getIndex() - lowerSlack <= index )
				{
					if( !visitedNodes.contains( parent ) )
					{
						candidates2.add( parent );
						visitedNodes.add( parent );

						if( nodeToIndex.containsKey( parent ) )
							candidates3.add( parent );
						else
						{
							candidates.add( parent );
							nodeToIndex.put( parent, new Integer( treeDepth ) );
						}
					}

					// Unlike the first pass, the depth here only decreases for chain entries that
					// span the layer.
					treeDepth--;
				}

				cell = cell.succ();
			}

			cursor.next();
		}

		if( !cyclesTest )
		{
			// a candidate that directly contains every path node
			cursor = candidates2.cursor();

			while( cursor.ok() )
			{
				LayoutNode layerNode = (LayoutNode) cursor.current();

				if( membershipCounter.containsKey( layerNode )
					&& ( (Integer) membershipCounter.get( layerNode ) ).intValue() == sortedTuples.size() )
					return layerNode;

				cursor.next();
			}
		}

		// pick the deepest candidate, preferring those found in both directions
		ChainList choices = candidates3.isEmpty() ? candidates : candidates3;

		if( choices.isEmpty() )
			return null;

		LayoutNode res = (LayoutNode) choices.first();
		// Ties keep the earliest candidate because only a strictly larger depth replaces it.
		int maxDepth = (Integer) nodeToIndex.get( res );

		cursor = choices.cursor();

		while( cursor.ok() )
		{
			LayoutNode hstep = (LayoutNode) cursor.current();
			int depth = (Integer) nodeToIndex.get( hstep );

			if( maxDepth < depth )
			{
				res = hstep;
				maxDepth = depth;
			}

			cursor.next();
		}

		return res;
	}

	// the nodes reached from the given node, passing through nodes of type 6 and 7
	private ElementList collectPath( Node3 node, boolean cyclesTest )
	{
		ElementList tuples;
		ElementList unpacked;

		tuples = new ElementList();
		unpacked = new ElementList();

		if( cyclesTest )
		{
			unpacked.addNodes( node.predecessors() );
		}
		else
		{
			unpacked.addNodes( node.successors() );
		}

		// Nodes of type 6 and 7 are passed through rather than collected, so the result holds only
		// the first nodes of other types reached beyond them. A node reachable along two routes is
		// collected twice, which raises its count in membershipCounter.
		while( !unpacked.isEmpty() )
		{
			node = unpacked.popNode();

			NodeData nodeProps = nodeData.getNodeInfo( node );

			if( nodeProps.getType() == 6
				|| nodeProps.getType() == 7 )
			{
				if( cyclesTest )
				{
					unpacked.addNodes( node.successors() );
				}
				else
				{
					unpacked.addNodes( node.successors() );
				}

				continue;
			}

			tuples.add( node );
		}
		return tuples;
	}

	// places the nodes of type 6 and 7 on the layout node found for their layer
	void assignPortOffsets( SegmentView layerData )
	{
		for( int index = 0; index < layerData.size(); index++ )
		{
			final ElementList nodesOfLayer;

			nodesOfLayer = layerData.get( index )
				.getNodes();

			ListCell nc = nodesOfLayer.firstCell();

			while( nc != null )
			{
				final Node3 element = (Node3) nc.getInfo();

				NodeData cn = nodeData.getNodeInfo( element );

				boolean trgCase = cn.getType() == 6;

				if( trgCase || cn.getType() == 7 )
				{
					// get the common ancestor tree node
					LayoutNode owningNode = findCommonAncestor( index, element, trgCase );

					// install the element on the found ancestor tree node
					( (PortData) cn ).setGroupNode( owningNode.groupNode );
					addToNode( element, owningNode );

					attachPorts( owningNode.groupNode, (PortData) cn );
				}

				nc = nc.succ();
			}
		}
	}

	// fills the per-layer item lists of all layout nodes
	public void sortNodeItems( SegmentView segmentInfo, ElementLookup data )
	{
		int index;

		for( index = 0; index < layerNodes.size(); index++ )
		{
			LayoutNode obj = (LayoutNode) layerNodes.get( index );

			obj.clearLayerItems();
		}

		for( index = 0; index < segmentInfo.size(); index++ )
		{
			LayoutNode lowestCluster;
			final ElementList nodesOfLayer;

			nodesOfLayer = segmentInfo.get( index )
				.getNodes();
			ListCell nc = nodesOfLayer.firstCell();

			while( nc != null )
			{
				final Node3 element = (Node3) nc.getInfo();

				lowestCluster = resolveNode( element );

				// Every node in a layer must resolve to a layout node, or resolveNode throws.
				lowestCluster.getLayerItems( index ).add( element );

				// nodes of type 12 also add their layout node to its parent
				if( data.getNodeInfo( element ).getType() == 12 )
				{
					// For a type 12 node the layout node containing it is also added to the items
					// of its parent layout node in that layer.
					resolveNode( lowestCluster ).getLayerItems( index ).add( lowestCluster );
				}

				nc = nc.succ();
			}
		}
	}

	// the lowest node that contains both given nodes
	public Node3 lowestCommonNode( Node3 node1, Node3 node2 )
	{
		if( node1 == node2 )
			return node1;

		if( node1 == null || node2 == null )
			return null;

		// One counter per graph node, indexed by Node3.index(); the group nodes of the ancestors
		// come from the same graph, so their indices fit.
		int[] hits = new int[ node1.getGraph().nodeCount() ];

		ChainList traceA = findParentChain( node1 );
		ChainList traceB = findParentChain( node2 );

		// Marking node1 itself lets the check below return node2 when both are the same after
		// unwrapping, or when node2 equals node1's index slot.
		hits[ node1.index() ]++;

		// mark the first node and all of its ancestors
		Cursor2 it = traceA.cursor();

		while( it.ok() )
		{
			Object po = it.current();
			Node3 rc = null;

			if( po instanceof Node3 )
				rc = (Node3) po;

			// The root layout node has a null groupNode, so it marks nothing and can never be
			// returned as a common node.
			if( po instanceof LayoutNode )
			{
				rc = ( (LayoutNode) po ).groupNode;
			}

			if( rc != null )
				hits[ rc.index() ]++;

			it.next();
		}

		// the second node is an ancestor of the first one
		if( hits[ node2.index() ] > 0 )
			return node2;

		// the first marked ancestor of the second node
		Cursor2 it2 = traceB.cursor();

		while( it2.ok() )
		{
			Object po = it2.current();
			Node3 rc = null;

			if( po instanceof Node3 )
				rc = (Node3) po;

			if( po instanceof LayoutNode )
			{
				rc = ( (LayoutNode) po ).groupNode;
			}

			// The chain runs from the innermost layout node outward, so the first marked entry is
			// the lowest shared ancestor; null means the two nodes only share the root.
			if( rc != null && hits[ rc.index() ] > 0 )
				return rc;

			it2.next();
		}

		return null;
	}
}
