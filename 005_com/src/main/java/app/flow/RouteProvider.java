package app.flow;

/**
 * Path provider interface.
 * <br><br>
 * A path provider computes the paths for the specified graph.
 */
public interface RouteProvider {
    
    /**
     * Computes the paths for the specified graph.
     * 
     * @return the computed paths
     */
    app.graph.NodeStack[] findRoutes(app.layout.DecodeContext block, app.graph.NodeMarks subset, int j); 
}
