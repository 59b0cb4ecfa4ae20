package com.zendeno.core.heap;

/**
 * Transformation between object ids used in the file and the canonical object id.
 */
public interface IdTransform {

    /**
     * Maps an id in the recorded file to the canonical id.
     * @see #mapToAddress(long)
     */
    long mapToId(long address);

    /**
     * Maps a canonical id to the object id used in the file.
     * @see #mapToId(long) 
     */
    long mapToAddress(long id);
}
