package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapLink;

/**
 * this is used to instanciate the right classes in the protocol.
 *
 */
public interface ChunkFactory {

    /**
     * Called once per chunk before its readFrom; each result is stored, so it must be a fresh
     * object.
     */
    public HeapLink create();

}
