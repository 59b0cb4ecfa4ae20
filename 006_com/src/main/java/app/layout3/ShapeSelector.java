package app.layout3;

import app.linked.Graph;
import app.linked.Node3;
import graph.transform.CopyFactory;

/**
   Copies the source's model nodes into child views, using
   the view's copy factory and filter.
   */
final class ShapeSelector
    extends BaseHandler
{
    private final ModelViewManager manager;

    //===========================================================
    // constructors
    //-----------------------------------------------------------

    ShapeSelector ( ModelViewManager manager, Graph source )
    {
        super( source );
        this.manager = manager;
    }

    ShapeSelector ( ModelViewManager manager, Graph source, Node3 modelKey )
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
        ShapeSelector handler;
        handler = new ShapeSelector
            ( manager, child );

        process( child, handler );
        return handler;
    }

    public void   applyTo ( Graph child )
        // finish working for child
    {
        // With no derived selector the traversal gets null as its second target.
        process( child, null );
    }

    /**
     * All source nodes are traversed, not only those missing in the child.
     */
    private void process ( Graph child, final ShapeSelector derived )
        // process available child
    {
        // get copy factory and filter

        CopyFactory factory;
        factory = ModelViewManager.resolveModel( manager, child );

        ViewFilter filter;
        filter = ModelViewManager.resolveFilter( manager, child );

        // traverse the source nodes into the child

        Traversal traversal;
        traversal = new Traversal( manager, factory, filter );
        // The derived selector's source graph is passed to the traversal as the second target.
        traversal.traverse( modelKey, source.nodes(), child,
                            derived != null ? derived.source : null );
    }
}
