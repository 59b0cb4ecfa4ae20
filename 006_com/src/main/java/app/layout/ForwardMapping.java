package app.layout;

import app.linked.Edge;
import graph.transform.ValueMapper;

/**
 * Mapping that returns the forward delegate's value for a key. For a key with a mapped
 * container, the container's value is returned only if the forward check of the outer
 * support passes, otherwise null.
 */
class ForwardMapping extends ValueMapper
{
    private final EdgeRouteSupport outer;
    
    ForwardMapping(EdgeRouteSupport bezier)
    {
        this.outer = bezier;
    }
    
    public Object getObject(final Object key)
    {
        // A key with no container takes the delegate value for itself. A key with a container must
        // be an Edge because of the cast below.
        Object container = EdgeRouteSupport.lookup(outer).get(key);
        if (container == null)
            return EdgeRouteSupport.forwardDelegate(outer).getObject(key);
        
        Edge given = (Edge) key;
        // A failed forward check yields null rather than the key's own value.
        if (!EdgeRouteSupport.isForwardMatch(outer, given, EdgeRouteSupport.lookup(outer)))
            return null;
        return EdgeRouteSupport.forwardDelegate(outer).getObject(container);
    }
}
