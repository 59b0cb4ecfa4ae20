/*
 * Copies the edges of a source graph into a child view graph, keeping only the edges the child's
 * view filter shows. deriveFor and applyTo run the same loop. deriveFor also builds a new handler
 * whose source is the child and passes it each attached view edge, while applyTo only attaches.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;

/**
   Copies the source's model edges into a child view.
   <p>
   Only edges accepted by the child's view filter are copied.
*/
final class FigurePicker
    extends BaseFinder
{
    private final ModelViewManager manager;

    //===========================================================
    // constructors
    //-----------------------------------------------------------

    FigurePicker ( ModelViewManager manager, Graph source )
    {
        super( source );
        this.manager = manager;
    }

    FigurePicker ( ModelViewManager manager, Graph source, Edge modelKey )
    {
        super( source, modelKey );
        this.manager = manager;
    }

    //===========================================================
    // functions
    //-----------------------------------------------------------

    public Handler deriveFor ( Graph child )
        // start working for child
    {
        FigurePicker handler;
        handler = new FigurePicker( manager, child );

        process( child, handler );
        return handler;
    }

    public void  applyTo ( Graph child )
        // finish working for child
    {
        process( child, null );
    }

    private void process ( Graph child, final FigurePicker derived )
        // handle child
    {
        // apply filter

        ViewFilter filter;
        // A null filter means no filtering, so every source edge is translated.
        filter = ModelViewManager.resolveFilter( manager, child );

        // copy accepted edges into the child
        
        Edge modelEdge, viewEdge;
        EdgeCursor cursor;
        cursor = source.edges();
        
        while( cursor.hasCurrent() == true )
        {
            modelEdge = cursor.current();
            
            if (((filter == null) || filter.showsEdge( modelEdge )))
            {
                viewEdge = ModelViewManager.translateEdge
                    ( manager, modelKey, modelEdge, child );
                
                // Edges the manager cannot translate come back null and are skipped, so they are
                // neither attached nor handed on.
                if ( viewEdge != null )
                {
                    child.attachEdge( viewEdge );

                    if ( derived != null )
                    {
                        // The derived handler receives only edges that were actually attached to
                        // the child, in source order.
                        derived.handleEdge( viewEdge );
                    }
                }
            }

            // The cursor also advances past rejected edges, so each source edge is examined once.
            cursor.advance();
        }
    }
}
