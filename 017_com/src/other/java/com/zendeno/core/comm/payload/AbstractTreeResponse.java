/*
 * Reads an optional tree after the shared header into a VariantTimeRange or a TimeRange, as the
 * subclass chooses through isVariant. The object is created on every read, even when the marker
 * byte is not 1, so getTree is null only before readFrom. The response is composite and cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.TimeRange;
import com.zendeno.core.model.VariantTimeRange;

import java.io.IOException;

public abstract class AbstractTreeResponse extends BaseResponse {
    private TimeRange tree;

    protected abstract boolean isVariant();

    public TimeRange getTree() {
        return tree;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        if (isVariant()) {
            tree = new VariantTimeRange();
        } else {
            tree = new TimeRange();
        }
        if (reader.readByte() == 1) {
            tree.readFrom(reader);
        }
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }
}
