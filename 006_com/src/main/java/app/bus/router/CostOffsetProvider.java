/*
 * Turns stored edge values into costs for a spanning tree: a read yields baseCost plus how far the
 * stored value lies below the largest finite value written so far, so larger stored values cost
 * less and NaN or infinite ones cost 0. Because maxCost only grows with writes, all values should
 * be written before costs are read.
 */
package app.bus.router;

import app.linked.NodeVisitor;

/**
 * Simple offsetting cost provider
 */
class CostOffsetProvider implements NodeVisitor {
    private final NodeVisitor delegate;
    private final double baseCost;
    private double maxCost;
    
    public NodeVisitor getDelegate() {
        return this.delegate;
    }
    
    public void set(Object item, Object val) {
        if(val instanceof Double)
            setDouble(item, ((Double)val).doubleValue());
    }
    
    public void setDouble(Object item, double val) {
        delegate.setDouble(item, val);
        if(!Double.isInfinite(val) && !Double.isNaN(val) && val > maxCost)
            maxCost = val;
    }
    
    public Object get(Object item) {
        return new Double(getDouble(item));
    }
    
    /**
     * Example: baseCost 1 and maxCost 10 give cost 7 for a stored 4 and cost 1 for a stored 10;
     * NaN gives 0, cheaper than any finite value.
     */
    public double getDouble(Object item) {
        double val = delegate.getDouble(item);
        if(Double.isNaN(val) || Double.isInfinite(val))
            return 0.0d;
        else
            return baseCost + Math.max(maxCost - val, 0);
    }
    
    /**
     * Returns the raw stored value, not the derived cost.
     */
    public Object getStored(Object item) {
        return delegate.get(item);
    }
    
    public double getStoredDouble(Object item) {
        return delegate.getDouble(item);
    }
    
    public boolean getBoolean(Object item) {
        throw new UnsupportedOperationException();
    }
    
    public int getInt(Object node) {
        throw new UnsupportedOperationException();
    }
    
    public void setInt(Object node, int integer) {
        throw new UnsupportedOperationException();
    }
    
    public void setBoolean(Object edge, boolean bool) {
        throw new UnsupportedOperationException();
    }

    CostOffsetProvider(NodeVisitor delegate, double baseCost) {
        this.delegate = delegate;
        this.baseCost = baseCost;
        // Starting at -Double.MAX_VALUE lets the first finite write set the maximum.
        this.maxCost = -Double.MAX_VALUE;
    }

}
