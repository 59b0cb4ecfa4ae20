package app.layout3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import graph.centrality.Partitioner;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.base.Node;
import app.linked.NodeCursor;
import app.layout3.hierarchy.GraphEditorHelper;
import app.layout3.hierarchy.GroupRealizer;
import graph.transform.CopyFactory;
import graph.transform.DataFactory;

/**
 * Creates a view of the neighborhood of the selected nodes, up to the
 * configured depth.
 * <p>
 * The neighborhood type selects which edges are followed; the edge policy
 * selects which edges between the collected nodes are shown.
 * </p>
 */
public class NeighborhoodLayout extends ModeOneLayoutBase
{

	/** Neighborhood types accepted by {@link #setNeighborhoodType(byte)}. */
	public static final byte TYPE_VON_NEUMANN = 1;
	public static final byte TYPE_MOORE = 2;
	public static final byte TYPE_EXTENDED = 3;
	public static final byte TYPE_RADIAL = 4;
	
	/** Edge policies accepted by {@link #setEdgePolicy(byte)}. */
	public static final byte POLICY_CLOSED = 0;
	public static final byte POLICY_OPEN = 1;
	public static final byte POLICY_WRAP = 2;

	private int depth = 1;
	private byte neighborhoodType = TYPE_EXTENDED;
	private byte edgePolicy = POLICY_WRAP;
	private boolean enabled;
	
	
	/**
	 * Instantiates a new NeighborhoodLayout on the specified graph, using the
	 * graph's own CopyFactory.
	 * 
	 * @param g the graph
	 */
	public NeighborhoodLayout ( Graph g )
	{
		this ( g, g.getCopyFactory() );
	}

	/**
	 * Instantiates a new NeighborhoodLayout on the specified graph, using the
	 * graph of the specified CopyFactory as the target graph.
	 * 
	 * @param g the graph
	 * @param cf the copy factory
	 */
	public NeighborhoodLayout ( Graph g, CopyFactory cf )
	{
		this ( g, cf, (Graph)cf.getGraph() );
	}

	/**
	 * Instantiates a new NeighborhoodLayout between the specified graphs, using
	 * the specified CopyFactory to copy the elements.
	 * 
	 * @param sg the source graph
	 * @param cf the copy factory
	 * @param tg the target graph
	 */
	public NeighborhoodLayout ( Graph sg, CopyFactory cf, Graph tg )
	{
		super ( sg, cf, tg );
	}
	
	
	
	/**
	 * Gets the depth parameter of this layout.
	 * 
	 * @return  the depth parameter
	 */
	public int getDepth ()
	{
		return depth;
	}
	
	/**
	 * Sets the depth parameter of this layout.
	 * Negative values are replaced by zero.
	 * 
	 * @param depth  the new depth parameter for the layout
	 */
	public void setDepth ( int depth )
	{
		this.depth = Math.max ( 0, depth );
	}
	
	/**
	 * Gets the currently applied type of neighborhood for this layout.
	 * 
	 * @return one of TYPE_VON_NEUMANN, TYPE_MOORE, TYPE_EXTENDED or TYPE_RADIAL
	 */
	public byte getNeighborhoodType ()
	{
		return neighborhoodType;
	}
	
	/**
	 * Sets the desired type of neighborhood for this layout.
	 * 
	 * @param type one of TYPE_VON_NEUMANN, TYPE_MOORE, TYPE_EXTENDED or TYPE_RADIAL
	 */
	public void setNeighborhoodType ( byte type )
	{
		switch ( type )
		{
			case TYPE_VON_NEUMANN:
			case TYPE_MOORE:
			case TYPE_EXTENDED:
			case TYPE_RADIAL:
				neighborhoodType = type;
				break;
			default:
				throw new IllegalArgumentException ( "Unsupported neighborhood type: " + type );
		}
	}
	
	/**
	 * Gets the currently applied edge policy for this layout.
	 * 
	 * @return one of POLICY_CLOSED, POLICY_OPEN or POLICY_WRAP
	 */
	public byte getEdgePolicy ()
	{
		return edgePolicy;
	}
	
	/**
	 * Sets the desired edge policy for this layout.
	 * 
	 * @param policy one of POLICY_CLOSED, POLICY_OPEN or POLICY_WRAP
	 */
	public void setEdgePolicy ( byte policy )
	{
		switch ( policy )
		{
			case POLICY_CLOSED:
			case POLICY_OPEN:
			case POLICY_WRAP:
				edgePolicy = policy;
				break;
			default:
				throw new IllegalArgumentException ( "Unsupported edge policy: " + policy );
		}
	}
	
	/**
	 * Gets the enable flag of this layout.
	 * If enabled and the source graph has a hierarchy, the hierarchy is copied
	 * into the target graph and reduced to the neighborhood.
	 * 
	 * @return  true if the layout is enabled
	 */
	public boolean isEnabled ()
	{
		return enabled;
	}
	
	/**
	 * Sets the enable flag of this layout.
	 * 
	 * @param enabled  true if the layout should be enabled
	 */
	public void setEnabled ( boolean enabled )
	{
		this.enabled = enabled;
	}



	/**
	 * Applies the neighborhood layout to the selected nodes.
	 */
	protected void apply ()
	{
		// No selection means nothing to show, and the target graph is left untouched.
		if ( elements.isEmpty() ) return;

		Graph sg = getSourceGraph();
		GraphEditorHelper hp = sg.getController();
		// The hierarchy path runs only when enabled and the source graph has a controller;
		// otherwise the flat path below is used.
		if ( isEnabled() && hp != null )
		{
			Graph tg = getTargetGraph();
			GraphEditorHelper vp = tg.getController();
			
			// A target graph without its own controller gets a fresh helper, so group and parent
			// operations below work on it.
			if ( vp == null )
				vp = new GraphEditorHelper ( tg );
			
			Map map = new HashMap();
			Map back = new HashMap();
			Map edgeMap = new HashMap();
	
			Graph ng;
			
			// first, copy the source hierarchy to the target graph
			ng = mapCopy ( hp, vp, map, back, edgeMap );
			
			// the copies of the selected nodes are the neighborhood centers
			ElementList v = new ElementList();
			// Every selected node was copied by mapCopy, so map.get returns its copy here.
			for ( Iterator i = elements.iterator(); i.hasNext();  )
			{
				Object sn = i.next();
				Object vn = map.get( sn );
				v.addLast ( vn );
			}
			
			Set nodes = new HashSet ();	// collected nodes
			Set edges = new HashSet ();	// collected edges

			// apply current type of neighborhood to the copied graph
			if ( ( neighborhoodType & TYPE_VON_NEUMANN ) == TYPE_VON_NEUMANN )
				applyNeighborhood ( TYPE_VON_NEUMANN, ng, v, nodes, edges );
			if ( ( neighborhoodType & TYPE_MOORE ) == TYPE_MOORE )
				applyNeighborhood ( TYPE_MOORE, ng, v, nodes, edges );
			if ( ( neighborhoodType & TYPE_RADIAL ) == TYPE_RADIAL )
				applyNeighborhood ( TYPE_EXTENDED, ng, v, nodes, edges );
			
			// This snapshot is taken before the loop below adds to nodes, so a node is tested only
			// against nodes found by the neighborhood passes.
			Object[] other = nodes.toArray();
			
			// keep nodes that are related to a collected node
			for ( NodeCursor nc = ng.nodes(); nc.ok(); nc.next() )
			{
				Node n = nc.node();
				if ( !nodes.contains ( n ) )
				{
					for ( int i = 0; i < other.length; i++ )
					{
						// A node that is not in a neighborhood is still kept when the controller
						// reports it as a descendant of a collected node, so the hierarchy around
						// the collected nodes stays intact.
						if ( vp.isDescendant ( n, (Node)other[i] ) )
						{
							nodes.add ( n );
						}
					}
				}
			}
			
			// remove all other nodes
			for ( NodeCursor nc = ng.nodes(); nc.ok(); nc.next() )
			{
				Node n = nc.node();
				if ( !nodes.contains ( n ) )
				{
					// This loop only removes nodes, so every node that survives it is in nodes.
					ng.removeNode ( n );
				}
			}
			
			// empty groups that stand for folders get the folder's realizer
			for ( NodeCursor nc = ng.nodes(); nc.ok(); nc.next() )
			{
				Node vn = nc.node();
				// A group whose children were all removed is shown as a plain node. If its source
				// is a folder, it gets a copy of the folder's own realizer, so the shared realizer
				// is not modified.
				if ( vp.isGroupNode ( vn ) && !vp.getChildren ( vn ).ok() )
				{
					Node sn = (Node)back.get ( vn );
					if ( hp.isFolderNode ( sn ) )
					{
						vp.convertToNormalNode ( vn );
						NodeRealizer tn = ((Graph)sn.getGraph()).getRealizer ( sn );
						ng.setRealizer ( vn, tn.createCopy() );
					}
				}
			}
			
			// link the remaining copies to their originals
			for ( Iterator i = map.keySet().iterator(); i.hasNext(); )
			{
				Node n = (Node)i.next();
				Node vn = (Node)map.get ( n );
				// Copies removed above no longer belong to a graph. Only the copies that remain
				// are linked to their originals.
				if ( vn.getGraph() != null )
				{
					context.linkNode ( n, vn );
				}
			}
			for ( Iterator i = edgeMap.keySet().iterator(); i.hasNext(); )
			{
				Edge e = (Edge)i.next();
				Edge ve = (Edge)edgeMap.get ( e );
				// Edges whose end nodes were removed are detached as well, and are skipped the
				// same way.
				if ( ve.getGraph() != null )
				{
					context.linkEdge ( e, ve );
				}
			}
			
			return;
		}
		
		// The flat path collects elements of the source graph itself and lets the context sync
		// them into the target graph.
		Set nodes = new HashSet();	// collected nodes
		Set edges = new HashSet();	// collected edges
		
		// apply current type of neighborhood to the source graph
		if ( ( neighborhoodType & TYPE_VON_NEUMANN ) == TYPE_VON_NEUMANN )
			applyNeighborhood ( TYPE_VON_NEUMANN, sg, new ElementList ( elements.iterator() ), nodes, edges );
		if ( ( neighborhoodType & TYPE_MOORE ) == TYPE_MOORE )
			applyNeighborhood ( TYPE_MOORE, sg, new ElementList ( elements.iterator() ), nodes, edges );
		if ( ( neighborhoodType & TYPE_RADIAL ) == TYPE_RADIAL )
			applyNeighborhood ( TYPE_EXTENDED, sg, new ElementList ( elements.iterator() ), nodes, edges );

		// With POLICY_CLOSED, edges stays empty, so only nodes are synced.
		context.applyMapping ( nodes, edges );
	}
	
	// copies all nodes and edges of the source hierarchy into the target graph
	private Graph mapCopy ( 
			GraphEditorHelper hp,
			GraphEditorHelper vp,
			Map map, Map back,
			Map edgeMap )
	{
		// The target graph is cleared, so every call rebuilds the whole copy from scratch.
		Graph tg = getTargetGraph();
		
		// copy whole topological node structure
		List graphs = new ArrayList();
		// Copying starts at the root graph of the controller, and graphs then collects every inner
		// graph that is reached, in visiting order.
		Graph sg = (Graph)hp.getRootGraph();
		graphs.add ( sg );
		tg.clear();
		collectNodes ( tg, sg, graphs, map, back );
		
		// reestablish hierarchical membership
		for ( Iterator i = map.keySet().iterator(); i.hasNext(); )
		{
			Node sn = (Node)i.next();
			// Normal nodes stay plain. Every other node becomes a group in the target graph.
			if ( hp.isNormalNode ( sn ) ) continue;
			Node vn = (Node)map.get ( sn );
			vp.convertToGroupNode ( vn );
				
			// folder nodes get a resolved realizer
			if ( hp.isFolderNode ( sn ) )
			{
				NodeRealizer vn3 = resolveRule ( sn, vn );
				
				// The realizer is set only when resolveRule returns a different, non-null
				// realizer.
				if ( vn3 != null && vn3 != getTargetGraph().getRealizer ( vn ) )
				{
					getTargetGraph().setRealizer ( vn, vn3 );
				}
			}
		}
		// Parents are assigned only after all nodes exist, because a parent copy may come later in
		// the map than its child.
		for ( Iterator i = back.keySet().iterator(); i.hasNext(); )
		{
			Node vn = (Node)i.next();
			Node sn = hp.getParentNode ( (Node)back.get ( vn ) );
			
			// Top-level source nodes have no parent, so their copies stay at the top level.
			if ( sn == null ) continue;
			vp.setParentNode ( vn, (Node)map.get ( sn ) );
		}
		for ( Iterator i = graphs.iterator(); i.hasNext(); )
		{
			sg = (Graph)i.next();
			for ( EdgeCursor ec = sg.edges(); ec.ok(); ec.next() )
			{
				Edge se = ec.edge();

				// inter edges are copied between their real end nodes
				Node sn1, sn2;
				// An inter edge is attached to its real end nodes, so its copy connects the actual
				// nodes rather than their folders. Both real ends must have been copied by
				// collectNodes.
				if ( hp.isInterEdge ( se ) )
				{
					sn1 = hp.getRealSource ( se );
					sn2 = hp.getRealTarget ( se );
				}
				else 
				{
					sn1 = se.source();
					sn2 = se.target();
				}
				Node vn1 = (Node)map.get ( sn1 );
				Node vn2 = (Node)map.get ( sn2 );
					
				Edge ve = copyEdge ( tg, vn1, vn2, se );
				edgeMap.put ( se, ve );
			}
		}
		return tg;
	}
	
	// copies the nodes of a graph and, recursively, of its folders' inner graphs
	private void collectNodes ( 
			Graph graph, Graph node,
			List graphs,
			Map forward, Map backward )
	{
		// The controller is queried per graph, because folder checks are asked of the graph that
		// owns the node.
		GraphEditorHelper hp = node.getController();
		for ( NodeCursor nc = node.nodes(); nc.ok(); nc.next() )
		{
			Node sn = nc.node();
			Node vn = copyNode ( graph, sn );
			forward.put ( sn, vn );
			backward.put ( vn, sn );

			// A folder's inner graph is flattened into the same target graph. Its nodes are
			// recorded in the same forward and backward maps.
			if ( hp.isFolderNode ( sn ) )
			{
				Graph ng = (Graph)hp.getInnerGraph ( sn );
				graphs.add ( ng );
				collectNodes ( graph, ng, graphs, forward, backward );
			}
		}
	}
	
	private Node copyNode ( Graph g1, Node n1 )
	{
		// Each node is copied in its own initialize/finish bracket of the copy factory, with a
		// one-entry node map.
		context.provider.initialize ( n1.getGraph(), g1 );

		Node n2 = context.provider.copyNode ( g1, n1 );
		
		Map map = new HashMap();
		Map edgeMap = new HashMap();
		
		map.put ( n1, n2 );
		context.provider.finish ( n1.getGraph(), g1, map, edgeMap );
		
		return n2;
	}
	
	private Edge copyEdge ( Graph g, Node sn1, Node sn2, Edge se )
	{
		// The edge copy is finished with an empty node map and a one-entry edge map.
		context.provider.initialize ( se.getGraph(), g );

		Edge e2 = context.provider.copyEdge ( g, sn1, sn2, se );
		
		Map edgeMap = new HashMap();
		Map map = new HashMap();
		
		edgeMap.put ( se, e2 );
		map.put ( se.source(), sn1 );
		map.put ( se.target(), sn2 );
		context.provider.finish ( se.getGraph(), g, new HashMap(), edgeMap );
		
		return e2;
	}

	
	/**
	 * Returns the realizer of the target node.
	 * For a proxy realizer the first realizer is made the active one;
	 * group realizers are set to be not transparent.
	 * 
	 * @param n1 the source node
	 * @param n2 the target node
	 * @return the realizer to apply to the target, or null to ignore
	 */
	protected NodeRealizer resolveRule ( Node n1, Node n2 )
	{
		NodeRealizer vr = ((Graph)n2.getGraph()).getRealizer ( n2 );

		// For a proxy realizer, realizer 0 becomes the active one; if it is a group realizer, it
		// is made opaque. The proxy itself is returned.
		if ( vr instanceof ProxyNodeRealizer )
		{
			ProxyNodeRealizer sr = (ProxyNodeRealizer)vr;
			
			// reset "main" part
			NodeRealizer pr = sr.getRealizer ( 0 );
			sr.setActiveRealizer ( pr );
			
			if ( pr instanceof GroupRealizer )
			{
				((GroupRealizer)pr).setTransparent ( false );
			}
			return vr;
		}
		
		if ( vr instanceof GroupRealizer )
		{
			((GroupRealizer)vr).setTransparent ( false );
		}
		
		return vr;
	}

	
	// records the nodes and, depending on the edge policy, the edges of the neighborhoods
	private void applyNeighborhood ( 
			byte type, Graph g, ElementList centers,
			Collection nodes, Collection edges )
	{
		// Each pass adds to the shared nodes and edges sets, so results from several passes are
		// merged and duplicates collapse.
		ElementList[] neighborhoods = neighborhoodsOf ( type, g, centers );
		
		for ( int i = 0; i < neighborhoods.length; i++ )
		{
			nodes.addAll ( neighborhoods[i] );
		}

		// process edges based on current policy
		switch ( getEdgePolicy() )
		{
			case POLICY_OPEN : 
				// Edges are tested against all nodes collected so far, including those from
				// earlier passes.
				collectEdges ( g, nodes, edges );
				break;
			case POLICY_WRAP :
				collectNeighbors ( neighborhoods, type, edges );
				break;
		}
	}
	
	// returns the node layers up to depth + 1, following edges according to the type
	private ElementList[] neighborhoodsOf ( 
			byte type, Graph g, ElementList reference )
	{
		switch ( type )
		{
			case TYPE_VON_NEUMANN :
				// Layer 0 holds the centers, so depth + 1 layers reach depth hops out. For
				// example, depth 1 gives two layers: the centers and their direct neighbors.
				return Partitioner.layersByDirection ( g, reference, (byte) 1, DataFactory.create(), 
					getDepth() + 1 );
			case TYPE_MOORE :
				return Partitioner.layers ( g, reference, true, DataFactory.create(), 
					getDepth() + 1 );
		}
		// Any type other than the two above, TYPE_EXTENDED included, follows edges in both
		// directions.
		return Partitioner.layers ( g, reference, false, DataFactory.create(), 
				getDepth() + 1 );
	}
	
	// adds all edges whose end nodes both are in the given nodes
	private static void collectEdges ( Graph g, Collection nodes, Collection edges )
	{
		for ( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
		{
			Edge e = ec.edge();
			if ( nodes.contains ( e.source() ) && nodes.contains ( e.target() ) )
			{
				edges.add ( e );
			}
		}
	}
	
	// adds the edges that connect a layer's nodes to nodes of the previous layer
	private static void collectNeighbors ( 
			ElementList[] neighborhoods, 
			byte type,
			Collection edges )
	{
		// parents holds the previous layer only. Layer 0 therefore adds no edges, and edges inside
		// a layer or skipping a layer are never added.
		Collection parents = new HashSet();
		
		for ( int i = 0; i < neighborhoods.length; i++ )
		{
			for ( NodeCursor nc = neighborhoods[i].cursor(); nc.ok(); nc.next() )
			{
				Node n = nc.node();
				
				for ( EdgeCursor ec = edgesOf ( n, type ); ec.ok(); ec.next() )
				{
					Edge e = ec.edge();
					
					if ( parents.contains ( e.opposite ( n ) ) )
					{
						edges.add ( e );
					}
				}
			}
			parents.clear();
			parents.addAll ( neighborhoods[i] );
		}
	}
	
	private static EdgeCursor edgesOf ( Node node, byte type )
	{
		switch ( type )
		{
			case TYPE_VON_NEUMANN :
				// The edge direction matches the one used for the layers of the same type, so the
				// edges found are the ones the layering followed.
				return node.inEdges();
			case TYPE_MOORE :
				return node.outEdges();
		}
		return node.edges();
	}
	
}
