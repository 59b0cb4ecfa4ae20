package app.layout3;

/**
 * Creates the actions for edges, edge pairs and nodes
 */
public abstract class ActionFactory
{
    private ActionFactory() {}
    
    abstract Lifecycle edgeAction(EdgeRealizer er);
    abstract Lifecycle edgePairAction(EdgeRealizer er, EdgeRealizer er2);
    abstract Lifecycle nodeAction(NodeRealizer nr);
    abstract Lifecycle emptyAction();

    /**
     * Subclasses must use this constructor because the no-argument one is private. The tag is
     * ignored.
     */
    ActionFactory(LinkedAction tag)
    {
        this();
    }
}
