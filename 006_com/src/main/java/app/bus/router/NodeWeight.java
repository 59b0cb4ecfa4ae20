package app.bus.router;

/**
 * Pairs a routing node with a weight; both fields are fixed once constructed.
 */
class NodeWeight
{
    /**
     * The represented routing node.
     */
    public final RoutingNode node;

    /**
     * The weight.
     */
    public final double weight;
    
    NodeWeight(RoutingNode aNode, double aWeight)
    {
        node = aNode;
        weight = aWeight;
    }
}
