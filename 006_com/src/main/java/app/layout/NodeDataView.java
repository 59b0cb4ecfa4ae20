/*
 * Lets layout code that works on the mapper's copy nodes read data stored for the original nodes:
 * the copy is turned back into its original before the lookup.
 */
package app.layout;

import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.ValueMapper;

class NodeDataView extends ValueMapper {
    private final LayoutMapper mapper;
    private final DataProvider delegate;

    NodeDataView(LayoutMapper mapper, DataProvider delegate) {
        this.mapper = mapper;
        this.delegate = delegate;
    }

    public Object get(Object key) {
        Object result = null;
        // Keys that are not Node3, and copy nodes with no recorded original, yield null.
        if (!(key instanceof Node3) || LayoutMapper.nodeKeysOf(this.mapper).getObject(key) == null) {
            return result;
        } else {
            // With a delegate, the original node is the lookup key. With a null delegate, the
            // original node itself is the value.
            return this.delegate != null ? this.delegate.get(LayoutMapper.nodeKeysOf(this.mapper).getObject(key)) : LayoutMapper.nodeKeysOf(this.mapper).getObject(key);
        }
    }

}
