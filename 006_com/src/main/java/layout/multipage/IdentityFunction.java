/*
 * Maps every object to itself, leaving nodes passed through it unchanged.
 */
package layout.multipage;

import graph.transform.ValueMapper;

class IdentityFunction extends ValueMapper
{
    private final Graph2 owner;

    IdentityFunction(Graph2 owner)
    {
        this.owner = owner;
    }

    public Object map(Object node)
    {
        return node;
    }
}
