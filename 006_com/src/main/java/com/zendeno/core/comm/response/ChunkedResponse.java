/*
 * Reads a response that holds a list of HeapLink chunks and then a list of int chunk ids, both
 * after the superclass fields. Chunk objects come from one static factory shared by all instances.
 * setChunkFactory replaces that factory for every later read on any instance.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.HeapLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkedResponse extends ProfilingData {

    /**
     * Shared by all instances and defaults to DefaultChunkFactory, which returns a plain new
     * HeapLink for each chunk.
     */
    private static ChunkFactory chunkFactory = new DefaultChunkFactory();
    private HeapLink[] chunks;
    private int[] chunkIds;


    public static void setChunkFactory(ChunkFactory factory) {
        chunkFactory = factory;
    }


    public static ChunkFactory getChunkFactory() {
        return chunkFactory;
    }


    public HeapLink[] getChunks() {
        return chunks;
    }


    public int[] getChunkIds() {
        return chunkIds;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);
        // A negative count throws IOException before any chunk is created, and zero yields an
        // empty array.
        int count = reader.readInt();
        if (count < 0) {
            throw new IOException("invalid chunk count: " + count);
        }
        List<HeapLink> chunkList = new ArrayList<HeapLink>();
        for (int i = 0; i < count; i++) {
            HeapLink chunk = chunkFactory.create();
            chunk.read(reader, serialVersionId);
            chunkList.add(chunk);
        }
        chunks = chunkList.toArray(new HeapLink[chunkList.size()]);

        count = reader.readInt();
        if (count < 0) {
            throw new IOException("invalid chunk id count: " + count);
        }
        // The array grows only as ids are actually read, doubling each time it fills. For count 5
        // its length goes 1, 2, 4, 8, and the final copy trims it to exactly 5. A count of zero
        // gives an empty array.
        int[] ids = new int[0];
        for (int i = 0; i < count; i++) {
            if (i == ids.length) {
                ids = Arrays.copyOf(ids, Math.max(i + 1, ids.length * 2));
            }
            ids[i] = reader.readInt();
        }
        chunkIds = Arrays.copyOf(ids, count);
    }


    @Override
    public boolean isCacheable() {
        return true;
    }


    @Override
    public boolean isBlocking() {
        return true;
    }
}
