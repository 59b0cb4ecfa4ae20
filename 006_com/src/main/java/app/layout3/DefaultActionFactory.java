/*
 * Factory for restoring actions: edges get RestoreVisibility, edge pairs get EdgeRelink, and nodes
 * get NodeReset.
 */
package app.layout3;

/**
 * Default action factory for edges, edge pairs and nodes
 */
class DefaultActionFactory extends ActionFactory
{
    /**
     * One BaseLifecycle per factory, so every emptyAction call returns this same instance.
     */
    private final BaseLifecycle empty = new BaseLifecycle();

    DefaultActionFactory()
    {
        super(null);
    }

    Lifecycle edgeAction(EdgeRealizer er)
    {
        return new RestoreVisibility(er);
    }

    Lifecycle edgePairAction(EdgeRealizer er, EdgeRealizer er2)
    {
        return new EdgeRelink(er, er2);
    }

    Lifecycle nodeAction(NodeRealizer nr)
    {
        return new NodeReset(nr);
    }
    
    Lifecycle emptyAction()
    {
        return empty;
    }
}
