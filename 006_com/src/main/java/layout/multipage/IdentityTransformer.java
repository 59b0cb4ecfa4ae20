/*
 * Maps every object to itself, leaving ports passed through it unchanged.
 */
package layout.multipage;

import graph.transform.ValueMapper;

class IdentityTransformer extends ValueMapper
{
    private final Graph2 owner;

    IdentityTransformer(Graph2 owner)
    {
        this.owner = owner;
    }

    public Object map(Object port)
    {
        return port;
    }
}
