/*
 * Data provider that reports a node's parent ID from keyMap, except when valueMap maps that ID to
 * a node listed in fixedNodes. In that case the parent's own parent ID is returned, so that fixed
 * parent is skipped.
 */
package app.curve.segment;

import app.linked.DataProvider;
import app.linked.ElementList;
import app.transform.DataProviderAdapter;
import java.util.Map;

class ReferenceMapper extends DataProviderAdapter
{
    private final DataProvider keyMap;
    private final Map valueMap;
    private final ElementList fixedNodes;
    private final SequenceLayouter layouter;

    ReferenceMapper(SequenceLayouter layouter, DataProvider keyMap, Map valueMap, ElementList fixedNodes)
    {
        this.layouter = layouter;
        this.keyMap = keyMap;
        this.valueMap = valueMap;
        this.fixedNodes = fixedNodes;
    }

    public Object get(Object node)
    {
        final Object key = keyMap.get(node);
        final Object next = valueMap.get(key);
        // E.g. node n has parent ID g, valueMap maps g to node s in fixedNodes, so n reports s's
        // parent ID instead of g.
        if(fixedNodes.contains(next))
        {
            return keyMap.get(next);
        }
        return key;
    }
}
