/*
 * Brings a source graph's model nodes into a child view graph in two stages: it first reuses view
 * nodes the manager already holds, then copies the rest through a Traversal built from the child's
 * copy factory and filter. deriveFor and applyTo share one process method. deriveFor also creates
 * a handler over the child and, after copying, feeds it every view node that now exists there;
 * applyTo skips that last pass.
 */
package app.layout3;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.CopyFactory;

/**
   Brings the source's model nodes into a child view.
   <p>
   Nodes whose view node has no owner are attached to the
   child, nodes without a usable view node are copied.
*/
final class ChildInteractionSearch
    extends BaseHandler
{
    private final ModelViewManager manager;

    ChildInteractionSearch ( ModelViewManager manager, Graph source )
    {
        super( source );
        this.manager = manager;
    }

    ChildInteractionSearch ( ModelViewManager manager, Graph source, Node3 modelKey )
    {
        super( source, modelKey );
        this.manager = manager;
    }

    public Handler deriveFor ( Graph child )
    {
        ChildInteractionSearch handler;
        handler = new ChildInteractionSearch( manager, child );

        process( child, handler );
        return handler;
    }

    public void   applyTo ( Graph child )
    {
        process( child, null );
    }

    private void process ( Graph child, ChildInteractionSearch parentHandler )
    {
        ElementList missing;
        missing = new ElementList();

        Node3 modelNode, viewNode;
        NodeCursor cursor;
        cursor = source.nodes();

        while( cursor.hasCurrent() == true )
        {
            modelNode = cursor.current();

            // The unchecked lookup may return a view node that is free or one that belongs to
            // another graph, and the two branches below sort those cases.
            viewNode = ModelViewManager.translateNodeUnchecked
                ( manager, modelKey, modelNode, child );

            if (((viewNode != null) && (viewNode.getOwner() == null)))
            {
                child.attachNode( viewNode );
            }
            else if (((viewNode == null) || (viewNode.getOwner() != child)))
            {
                // Reached when no view node exists or when it belongs to another graph; a view
                // node the child already owns matches neither branch and needs no work.
                missing.add( modelNode ); 
            }

            cursor.advance();
        }

        // copy the nodes that have no view node in the child
        if ( missing.isEmpty() == false )
        {
            CopyFactory factory;
            factory = ModelViewManager.resolveModel( manager, child );

            ViewFilter filter;
            filter = ModelViewManager.resolveFilter( manager, child );

            Traversal traversal;
            traversal = new Traversal( manager, factory, filter );

            // Only the collected nodes are passed to the traversal, so nodes attached in the loop
            // above are not handed to it.
            traversal.traverse( modelKey, missing.cursor(), child, null );
        }

        if ( parentHandler == null )
        {
            return;
        }

        // hand the resulting view nodes to the derived handler
        cursor = source.nodes();

        // A second pass is needed because copied nodes exist in the child only after the
        // traversal; translateNode is used here instead of the unchecked lookup, and model nodes
        // without a view node are skipped.
        while( cursor.hasCurrent() == true )
        {
            viewNode = ModelViewManager.translateNode
                ( manager, modelKey, cursor.current(), child );

            if ( viewNode != null )
            {
                parentHandler.handleNode( viewNode );
            }

            cursor.advance();
        }
    }
}
