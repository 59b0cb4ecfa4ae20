package app.flow;

/**
 * Cost function interface.
 * <br><br>
 * A cost function computes the cost for a specified graph and edge set.
 */
public interface CostFunction {
    
    /**
     * Computes the cost for the specified graph and edge set.
     * 
     * @return cost
     */
    int computeCost(app.layout.DecodeContext com, app.graph.NodeMarks edge, app.graph.EdgeList edgeSet); 
}
