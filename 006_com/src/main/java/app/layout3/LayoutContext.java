/*
 * Ties a source graph to a target graph through the source's ModelViewManager. The constructor
 * registers the target as a view of the source. Each other method fetches that manager again and
 * hands node and edge lookups, links and synchronization to it.
 */
package app.layout3;

import java.util.Collection;

import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.base.Node;
import graph.transform.CopyFactory;

final class LayoutContext
{
	
	final Graph source;
	final CopyFactory provider;
	final Graph target;

	
	
	LayoutContext ( Graph s, CopyFactory c, Graph t )
	{
		source = s;
		provider = c;
		target = t;

		// register the target graph as a view of the source graph
		ModelViewManager map = ModelViewManager.getManager ( s );
		// Registration and setHierarchical(true) run only when the target is not yet a view. A
		// second context on the same pair therefore leaves the earlier settings in place.
		if ( !map.containsView ( t ) )
		{
			map.addView ( t, null, false, false );
			map.setViewModel ( t, c );
			
			map.setHierarchical ( true );
		}
	}
	
	
	
	Node lookupNode ( Node n )
	{
		return ModelViewManager.getManager ( source )
			.findModelNode ( n );
	}
	
	Node reverseNode ( Node n )
	{
		return ModelViewManager.getManager ( source )
			.findViewNode ( n, target );
	}
	
	Edge lookupEdge ( Edge edge )
	{
		return ModelViewManager.getManager ( source )
			.findModelEdge ( edge );
	}
	
	Edge reverseEdge ( Edge edge )
	{
		return ModelViewManager.getManager ( source )
			.findViewEdge ( edge, target );
	}

	
	void applyMapping (
			Collection n, Collection e )
	{
		ModelViewManager map = ModelViewManager.getManager ( source );
		
		CopyFactory cf = map.getViewModel ( target );
		// The provider is installed only while syncView runs. The finally block restores the
		// previous view model even if the sync throws, so other users of the view keep their
		// factory.
		if ( cf != provider )
		{
			map.setViewModel ( target, provider );
		}
		try
		{
			map.syncView ( new ElementList ( n.iterator() ).cursor(),
				new EdgeList ( e.iterator() ).cursor(),
				target );
		}
		finally
		{
			if ( cf != provider )
			{
				map.setViewModel ( 
					target, cf );
			}
		}
	}
	
	void linkNode ( Node sn, Node vn )
	{
		ModelViewManager.getManager ( source )
			.linkNodes ( sn, vn );
	}
	
	void linkEdge ( Edge sn, Edge vn )
	{
		ModelViewManager.getManager ( source )
			.linkEdges ( sn, vn );
	}
	
}
