package com.zendeno.core.engine.heap;

import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.e.heapdump.AbstractHeapDumpReader;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.ReadContext;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.io.File;
import java.io.IOException;

/**
 * Opens the heap analysis of a dump file, or of the dump range of a loaded snapshot chunk.
 */
public class HeapFactory {

    public static AbstractHeapAnalysis create(File file, BaseConnection connection) throws IOException {
        return AbstractHeapDumpReader.open(file, connection);
    }

    /**
     * The dump lies between start and end of the file; ids read from it go through the chunk's id
     * remapper, like the session data of the same chunk, and ids the remapper lacks stay as read.
     */
    public static AbstractHeapAnalysis create(File file, long start, long end, boolean temporary, BaseConnection connection,
            FrontendDataReader chunk, int version, boolean sampling, AnalysisOptions options, File snapshotFile,
            boolean structureOnly) throws IOException {
        final Long2LongMap remapper = chunk.getIdRemapper();
        ReadContext ctx = remapper == null ? null : new ReadContext() {
            @Override
            public long map(long value) {
                return remapper.containsKey(value) ? remapper.get(value) : value;
            }
        };
        return AbstractHeapDumpReader.create(file, start, end - start, temporary, connection, ctx, version, sampling,
                options, snapshotFile, structureOnly);
    }
}
