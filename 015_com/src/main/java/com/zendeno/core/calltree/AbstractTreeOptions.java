/*
 * Adds to the inherited mode a TreeBuilder, whose own mode setTreeMode sets, and two flags, both
 * true by default; every setter returns the subclass type so calls can be chained.
 */
package com.zendeno.core.calltree;

public abstract class AbstractTreeOptions<T extends AbstractTreeOptions> extends AbstractFilter<T>
{
    protected final TreeBuilder options = new TreeBuilder();
    protected boolean computeDetails = true;
    protected boolean computeTotals = true;

    public T setTreeMode(NodeSet mode)
    {
        options.setMode(mode);
        return (T) this;
    }

    public T setComputeDetails(boolean computeDetails)
    {
        this.computeDetails = computeDetails;
        return (T) this;
    }

    public T setComputeTotals(boolean computeTotals)
    {
        this.computeTotals = computeTotals;
        return (T) this;
    }
}
