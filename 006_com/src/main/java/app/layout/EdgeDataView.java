/*
 * Lets layout code that works on the mapper's copy edges read data stored for the original edges:
 * the copy is turned back into its original before the lookup.
 */
package app.layout;

import app.linked.DataProvider;
import app.linked.Edge;
import graph.transform.ValueMapper;

class EdgeDataView extends ValueMapper {
    private final LayoutMapper mapper;
    private final DataProvider delegate;

    EdgeDataView(LayoutMapper mapper, DataProvider delegate) {
        this.mapper = mapper;
        this.delegate = delegate;
    }

    public Object get(Object key) {
        Object result = null;
        // Keys that are not edges, and copy edges with no recorded original, yield null.
        if (!(key instanceof Edge) || LayoutMapper.edgeKeysOf(this.mapper).getObject(key) == null) {
            return result;
        } else {
            // With a delegate, the original edge is the lookup key. With a null delegate, the
            // original edge itself is the value.
            return this.delegate != null ? this.delegate.get(LayoutMapper.edgeKeysOf(this.mapper).getObject(key)) : LayoutMapper.edgeKeysOf(this.mapper).getObject(key);
        }
    }

}
