package app.layout;

import app.linked.Edge;
import graph.transform.ValueMapper;

/**
 * Mapping that returns the reverse delegate's value for a key. For a key with a mapped
 * container, the container's value is returned only if the reverse check of the outer
 * support passes, otherwise null.
 */
class ReverseMapping extends ValueMapper
{
    private final EdgeRouteSupport outer;
    
    ReverseMapping(EdgeRouteSupport bezier)
    {
        this.outer = bezier;
    }
    
    public Object getObject(Object key)
    {
        // A key with no container takes the delegate value for itself. A key with a container must
        // be an Edge because of the cast below.
        Object container = EdgeRouteSupport.lookup(outer).get(key);
        if (container == null)
            return EdgeRouteSupport.reverseDelegate(outer).getObject(key);
        
        Edge given = (Edge) key;
        // A failed reverse check yields null rather than the key's own value.
        if (!EdgeRouteSupport.isReverseMatch(outer, given, EdgeRouteSupport.lookup(outer)))
            return null;
        return EdgeRouteSupport.reverseDelegate(outer).getObject(container);
    }
}
