package app.layout3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.linked.Edge;
import app.base.Node;
import app.layout3.hierarchy.GraphEditorHelper;
import app.layout3.hierarchy.GroupRealizer;
import graph.transform.CopyFactory;

/**
 * Creates a view of the selected edges and their end nodes.
 */
public class PathLayout extends ModeTwoLayoutBase
{
	
	private boolean chained;

	
	/**
	 * Instantiates a new PathLayout on the specified graph, using the graph's
	 * own CopyFactory.
	 * 
	 * @param g the graph
	 */
	public PathLayout ( Graph g )
	{
		this ( g, g.getCopyFactory() );
	}

	/**
	 * Instantiates a new PathLayout on the specified graph, using the graph of
	 * the specified CopyFactory as the target graph.
	 * 
	 * @param g the graph
	 * @param cf the copy factory
	 */
	public PathLayout ( Graph g, CopyFactory cf )
	{
		this ( g, cf, (Graph)cf.getGraph() );
	}

	/**
	 * Instantiates a new PathLayout between the specified graphs, using the
	 * specified CopyFactory to copy the elements.
	 * 
	 * @param sg the source graph
	 * @param cf the copy factory
	 * @param tg the target graph
	 */
	public PathLayout ( Graph sg, CopyFactory cf, Graph tg )
	{
		super ( sg, cf, tg );
	}
	

	
	/**
	 * Gets the chained state of this layout.
	 * If true and the source graph has a hierarchy, the ancestors of the
	 * copied nodes are copied as well.
	 * 
	 * @return  the chained state of the layout
	 */
	public boolean getChained ()
	{
		return chained;
	}

	/**
	 * Sets the chained state of this layout.
	 * 
	 * @param chained  the new chained state for the layout
	 */
	public void setChained ( boolean chained )
	{
		this.chained = chained;
	}
	
	
	
	/**
	 * Applies the path layout to the selected edges.
	 */
	protected void apply ()
	{
		if ( elements.isEmpty() ) return;
		
		GraphEditorHelper sp = getSourceGraph().getController();
		// The chained path runs only when enabled and the source graph has a controller; otherwise
		// the selected edges and their end nodes are synced flat.
		if ( getChained() && sp != null )
		{
			Graph target = getTargetGraph();
			
			// A new helper is created on every call and is never stored.
			GraphEditorHelper tp = new GraphEditorHelper ( target );
			// map ensures each source node is copied at most once, however many selected edges
			// share it.
			Map map = new HashMap();				// maps original to copy
			
			for ( Iterator i = elements.iterator(); i.hasNext(); )
			{
				Edge se = (Edge)i.next();
				
				// find the copies of the edge's end nodes
				Node sn1 = findEndpoint ( map, se, true );
				Node sn2 = findEndpoint ( map, se, false );
				context.linkEdge ( se, copyEdge ( target, sn1, sn2, se ) );
			}
			
			// process chained nodes
			Object[] objs = map.keySet().toArray();
			
			for ( int i = 0; i < objs.length; i++ )
			{
				Node sn1 = (Node)objs[i];
				Node tn1 = (Node)map.get ( sn1 );
				
				Node sn2 = sp.getParentNode ( sn1 );
				Node tn2 = tn1;
				
				// attach chain upwards
				while ( sn2 != null )
				{
					boolean present = 
						map.containsKey ( sn2 );
					
					Node tn3;
					if ( present )
					{
						tn3 = (Node)map.get ( sn2 );
						if ( !tp.isGroupNode ( tn3 ) )
						{
							tp.convertToGroupNode ( tn3 );
							
							NodeRealizer nr = resolveRule ( sn2, tn3 );
							if ( nr != null && nr != getTargetGraph().getRealizer ( tn3 ) )
							{
								getTargetGraph().setRealizer ( tn3, nr );
							}
						}
						tp.setParentNode ( tn2, tn3 );
					}
					else
					{
						tn3 = copyNode ( target, sn2 );
						if ( tp.isNormalNode ( tn3 ) )
						{
							tp.convertToGroupNode ( tn3 );
							
							NodeRealizer nr = resolveRule ( sn2, tn3 );
							if ( nr != null && nr != getTargetGraph().getRealizer ( tn3 ) )
							{
								getTargetGraph().setRealizer ( tn3, nr );
							}
						}
						tp.setParentNode ( tn2, tn3 );
						map.put ( sn2, tn3 );
					}
					
					context.linkNode ( sn2, tn3 );
					
					tn2 = tn3;
					sn2 = sp.getParentNode ( sn2 );
				}

				// The selected end node is linked after its ancestor chain is built.
				context.linkNode ( sn1, tn1 );
			}
		}
		else
		{
			Set nodes = new HashSet();
			
			// collect the end nodes of all selected edges
			for ( Iterator i = elements.iterator(); i.hasNext(); )
			{
				Edge e = (Edge)i.next();
				
				nodes.add ( e.source() );
				nodes.add ( e.target() );
			}

			context.applyMapping ( nodes, elements );
		}
	}

	// returns the copy of the edge's source (first) or target end node
	private Node findEndpoint ( 
		Map map, Edge e, boolean first )
	{
		GraphEditorHelper sp 
			= getSourceGraph().getController();
		Graph tg1 = getTargetGraph();
		Graph sg1 = getSourceGraph();
		GraphEditorHelper tp1 = getTargetGraph().getController();
		
		Node re = first ? e.source() : e.target();

		// inter edges use their real end node, whose ancestors are copied as well
		if ( sp.isInterEdge ( e ) )
		{
			Node sc1 = first ? sp.getRealSource ( e ) : sp.getRealTarget ( e );
			if ( !map.containsKey ( sc1 ) )
			{
				Node tc1 = copyNode ( tg1, sc1 );
				map.put ( sc1, tc1 );
				
				for ( Node sc = sc1; sc.getGraph() != sg1; sc = sp.getParentNode ( sc ) )
				{
					Node tc2;
					if ( !map.containsKey ( sc ) )
					{
						tc2 = copyNode ( tg1, sc );
						map.put ( sc, tc2 );
					}
					else
					{
						tc2 = (Node)map.get ( sc );
					}
					
					Node sc2 = sp.getParentNode ( sc );
					Node tc3;
					if ( !map.containsKey ( sc2 ) )
					{
						tc3 = copyNode ( tg1, sc2 );
						if ( tp1.isNormalNode ( tc3 ) )
						{
							tp1.convertToGroupNode ( tc3 );
							
							NodeRealizer nr = resolveRule ( sc2, tc3 );
							if ( nr != null && nr != getTargetGraph().getRealizer ( tc3 ) )
							{
								getTargetGraph().setRealizer ( tc3, nr );
							}
						}
						map.put ( sc2, tc3 );
					}
					else
					{
						tc3 = (Node)map.get ( sc2 );
					}
					
					tp1.setParentNode ( tc2, tc3 );
				}
				return tc1;
			}
			return (Node)map.get ( sc1 );
		}
		// A plain edge end is copied once, then reused from map.
		if ( !map.containsKey ( re ) )
		{
			Node copy = copyNode ( tg1, re );
			map.put ( re, copy );
			return copy;
		}
		return (Node)map.get ( re );
	}
	
	private Node copyNode ( Graph g1, Node n1 )
	{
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
		context.provider.initialize ( se.getGraph(), g );

		Edge e2 = context.provider.copyEdge ( g, sn1, sn2, se );
		
		Map edgeMap = new HashMap();
		
		edgeMap.put ( se, e2 );
		// The edge copy is finished with an empty node map.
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

}
