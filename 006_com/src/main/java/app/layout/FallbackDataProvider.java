/*
 * Forwards typed reads made with copy-graph keys to a provider of the original graph, after
 * translating each key back to its source. Copy nodes and edges become their originals, and copied
 * node and edge labels become the labels they were built from. Other keys pass through unchanged.
 * A key that translates to null makes the getter return its type's default without calling the
 * delegate.
 */
package app.layout;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node3;

class FallbackDataProvider implements DataProvider {
    private final LayoutMapper mapper;
    DataProvider delegate;

    FallbackDataProvider(LayoutMapper mapper, DataProvider delegate) {
        this.mapper = mapper;
        this.delegate = delegate;
    }

    public Object get(Object index) {
        Object result = null;
        index = this.resolveKey(index);
        if (index != null) {
            result = this.delegate.get(index);
        }

        return result;
    }

    public int getInt(Object index) {
        int result = 0;
        index = this.resolveKey(index);
        if (index != null) {
            result = this.delegate.getInt(index);
        }

        return result;
    }

    public double getDouble(Object index) {
        double result = 0.0D;
        index = this.resolveKey(index);
        if (index != null) {
            result = this.delegate.getDouble(index);
        }

        return result;
    }

    public boolean getBool(Object index) {
        boolean result = false;
        index = this.resolveKey(index);
        if (index != null) {
            result = this.delegate.getBool(index);
        }

        return result;
    }

    /**
     * A null index, or a copy the mapper never recorded, comes back as null. For example, getInt
     * on such a key returns 0 and getBool returns false.
     */
    Object resolveKey(Object index) {
        if (index instanceof Node3) {
            index = LayoutMapper.nodeKeysOf(this.mapper).getObject(index);
        } else if (index instanceof Edge) {
            index = LayoutMapper.edgeKeysOf(this.mapper).getObject(index);
        } else if (index instanceof NodeLabel2) {
            index = LayoutMapper.labelSourcesOf(this.mapper).get(index);
        } else if (index instanceof LabelLayoutInfo) {
            index = LayoutMapper.bendSourcesOf(this.mapper).get(index);
        }

        return index;
    }
}
