/*
 * Holds a node's order position and fixed flag; NodeOrdering splits nodes by the flag and writes
 * the computed position back through setOrder.
 */
package app.layout;

/**
 * Some state properties to store about individual node objects.
 */
public class NodeState
{
    private int order;
    
    private boolean fixed;
    
    public NodeState(int orderIndex, boolean fixed)
    {
        this.order = orderIndex;
        this.fixed = fixed;
    }
    
    public int getOrder()
    {
        return order;
    }
    
    public void setOrder(int order)
    {
        this.order = order;
    }
    
    public boolean isFixed()
    {
        return fixed;
    }
    
    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }
}
