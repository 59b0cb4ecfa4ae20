/*
 * Receives each object id that a reference query finds, one call per id.
 */
package com.zendeno.core.heap.query;

import java.io.IOException;

public interface ReferenceConsumer {
    public void accept(long referenceId) throws IOException;
}
