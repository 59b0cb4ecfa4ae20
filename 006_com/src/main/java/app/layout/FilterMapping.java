/*
 * Boolean view over the outer support's filter delegate: a key that has an entry in the lookup map
 * is answered with the value of that entry, any other key with its own value.
 */
package app.layout;

import graph.transform.ValueMapper;

class FilterMapping extends ValueMapper
{
    private final EdgeRouteSupport outer;
    
    FilterMapping(EdgeRouteSupport outer)
    {
        this.outer = outer;
    }
    
    public boolean getBoolean(Object key)
    {
        Object container = EdgeRouteSupport.lookup(outer).get(key);
        if (container != null)
            return EdgeRouteSupport.filterDelegate(outer).getBoolean(container);
        else
        {
            return EdgeRouteSupport.filterDelegate(outer).getBoolean(key);
        }
    }
}
