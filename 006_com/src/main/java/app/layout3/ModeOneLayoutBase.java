/*
 * Base for layouts that pass mode byte 1 to AbstractLayout. Its constructor builds a
 * LayoutContext, which registers the target as a view of the source.
 */
package app.layout3;

import app.linked.Edge;
import app.base.Node;
import graph.transform.CopyFactory;

abstract class ModeOneLayoutBase extends AbstractLayout
{
	
	final LayoutContext context;
	
	
	
	ModeOneLayoutBase ( Graph g, CopyFactory cf, Graph tg )
	{
		super ( (byte) 1 );

		context = new LayoutContext (
			g, cf, tg );
	}
	
	
	
	public Graph getSourceGraph ()
	{
		return context.source;
	}
	
	public Graph getTargetGraph ()
	{
		return context.target;
	}

	
	/**
	 * The map methods delegate to the context's lookup methods, and the unmap methods search
	 * within the target graph.
	 */
	public Node mapNode ( Node n )
	{
		return context.lookupNode ( n );
	}
	
	public Node unmapNode ( Node n )
	{
		return context.reverseNode ( n );
	}
	
	public Edge mapEdge ( Edge edge )
	{
		return context.lookupEdge ( edge );
	}
	
	public Edge unmapEdge ( Edge edge )
	{
		return context.reverseEdge ( edge );
	}
	
}
