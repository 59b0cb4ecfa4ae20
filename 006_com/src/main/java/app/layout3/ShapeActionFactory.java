package app.layout3;

/**
 * Action factory that keeps the current visibility of edges and nodes
 */
class ShapeActionFactory extends ActionFactory
{
    /** Constructor */
    ShapeActionFactory() 
    {
        super(null);
    }

    Lifecycle edgeAction(EdgeRealizer er)
    {
        // The current visibility is captured when the action is created.
        return new FlagToggle(er, er.isVisible());
    }

    Lifecycle edgePairAction(EdgeRealizer er, EdgeRealizer er2)
    {
        // These return null rather than an action.
        return null;
    }

    Lifecycle nodeAction(NodeRealizer nr)
    {
        return new NodeVisibility(nr, nr.isVisible());
    }

    Lifecycle emptyAction()
    {
        return null;
    }
}
