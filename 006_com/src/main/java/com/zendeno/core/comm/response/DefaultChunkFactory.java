package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapLink;

/**
 * this is used to instanciate the right classes in the protocol.
 *
 */
class DefaultChunkFactory implements ChunkFactory {

    /**
     * Used by ChunkedResponse until setChunkFactory replaces it; builds plain HeapLink objects.
     */
    @Override
    public HeapLink create() {
        return new HeapLink();
    }
}
