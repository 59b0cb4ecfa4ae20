/*
 * Extends the graph copier so that, once a copy run finishes, each original node and edge is
 * recorded against its copy in the owning CopyLayout's maps, both original to copy and copy to
 * original.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.CopyFactory;
import graph.transform.GraphCopier;
import java.util.Iterator;
import java.util.Map;

class AltGraphCopyMapper extends GraphCopier {
    private final CopyLayout owner;

    AltGraphCopyMapper( CopyLayout owner, CopyFactory factory) {
    	super( factory);
		this.owner = owner;
    }

    protected void finish( CopyFactory cf, Graph origGraph, Graph copyGraph, Map nodeMap, Map edgeMap) {
        // The base finish runs first, so its own completion work is done before any pair is
        // recorded.
        super.finish( cf, origGraph, copyGraph, nodeMap, edgeMap);

        // record each original/copy pair in both directions
        for (Iterator i = nodeMap.keySet().iterator(); i.hasNext();) {
            Node3 original = (Node3) i.next();
            Node3 copy = (Node3) nodeMap.get( original);
            // Forward and reverse entries are set in the same step, so a lookup in either
            // direction finds the pair.
            CopyLayout.nodeMapOf(owner).set( original, copy);
            CopyLayout.reverseNodeMapOf(owner).set( copy, original);
        }

        for (Iterator i = edgeMap.keySet().iterator(); i.hasNext();) {
            Edge original = (Edge) i.next();
            Edge copy = (Edge) edgeMap.get( original);
            CopyLayout.edgeMapOf(owner).set( original, copy);
            CopyLayout.reverseEdgeMapOf(owner).set( copy, original);
	}
    }
}
