/*
 * The writable counterpart of the fallback provider. Setters translate the key the same way the
 * getters do, then write to the original graph's provider. A key that translates to null makes the
 * setter do nothing, so writes for unrecorded copies are dropped.
 */
package app.layout;

import app.linked.DataAcceptor;
import app.linked.DataProvider;

class WritableFallbackProvider extends FallbackDataProvider implements DataAcceptor {
    DataAcceptor writableDelegate;
    private final LayoutMapper mapper2;

    WritableFallbackProvider(LayoutMapper mapper, DataProvider delegate) {
        super(mapper, delegate);
        this.mapper2 = mapper;
        // Throws ClassCastException unless the delegate implements DataAcceptor. The mapper builds
        // this wrapper only for providers that are DataAcceptor instances.
        this.writableDelegate = (DataAcceptor) delegate;
    }

    public void set(Object index, Object value) {
        index = this.resolveKey(index);
        if (index != null) {
            this.writableDelegate.set(index, value);
        }

    }

    public void setInt(Object index, int value) {
        index = this.resolveKey(index);
        if (index != null) {
            this.writableDelegate.setInt(index, value);
        }

    }

    public void setDouble(Object index, double value) {
        index = this.resolveKey(index);
        if (index != null) {
            this.writableDelegate.setDouble(index, value);
        }

    }

    public void setBool(Object index, boolean value) {
        index = this.resolveKey(index);
        if (index != null) {
            this.writableDelegate.setBool(index, value);
        }

    }
}
