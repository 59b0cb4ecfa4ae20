/*
 * Receives each decoded object and its references. AbstractObjectReader asks acceptsKind first and
 * passes null in place of a sink that declines the kind.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public interface ObjectSink {
    void onObject(HeapItemDump item, long flags, boolean hasReferences, int id)
            throws IOException;
    boolean acceptsKind(HeapItemType kind);
    void onReference(HeapItemDump item, int arrayIndex) throws IOException;
}
