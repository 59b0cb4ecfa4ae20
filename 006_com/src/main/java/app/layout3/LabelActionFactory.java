/*
 * Factory that builds its edge and node actions with a false flag, using FlagToggle and
 * NodeVisibility. Edge pairs get EdgeRelink, and emptyAction returns one BaseLifecycle shared by
 * this factory.
 */
package app.layout3;

/**
 * Action factory that hides edges and nodes
 */
class LabelActionFactory extends ActionFactory
{
    private final BaseLifecycle empty = new BaseLifecycle();

    /**
     * Constructor
     */
    LabelActionFactory()
    {
        super(null);
    }

    Lifecycle edgeAction(EdgeRealizer er)
    {
        return new FlagToggle(er, false);
    }

    Lifecycle edgePairAction(EdgeRealizer er, EdgeRealizer er2)
    {
        return new EdgeRelink(er, er2);
    }

    Lifecycle nodeAction(NodeRealizer nr)
    {
        return new NodeVisibility(nr, false);
    }

    Lifecycle emptyAction()
    {
        return empty;
    }
}
