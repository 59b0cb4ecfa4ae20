package com.zendeno.core.comm.reply;

import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.data2.SnapshotListener;
import com.zendeno.core.telemetry.SnapshotOptions;

import java.io.File;
import java.io.IOException;

/**
 * The agent's answer to LOAD_SNAPSHOT once it has loaded a saved snapshot: the snapshot's protocol
 * version, whether the heap dump stays compressed, the map from the object ids stored in the file
 * to the ids the agent uses now, the telemetry options, and the file the agent wrote the heap dump
 * to, if any. It maps ids for the heap reader built from the dump. A response that is never read
 * (an offline heap dump) has version 0, no ids to map and no dump file.
 */
public class HeapDumpResponse extends Response implements SnapshotListener {
    private final SnapshotOptions options;
    private final LoadPerformer loadPerformer;
    private final LongLongMap idMap = new LongLongMap();
    private int version;
    private boolean compressed;
    private File dumpFile;

    public HeapDumpResponse(SnapshotOptions options, LoadPerformer loadPerformer) {
        this.options = options;
        this.loadPerformer = loadPerformer;
    }

    /**
     * Wire order: version, compressed flag, id pairs (each after a true flag, a false flag ends
     * them), the telemetry options, then a flag and the name of the heap dump file.
     */
    public void read(DataReader input) throws IOException {
        super.read(input);

        version = input.readInt();
        compressed = input.readBoolean();
        while (input.readBoolean()) {
            long storedId = input.readLong();
            idMap.put(storedId, input.readLong());
        }
        options.readFrom(input, version, idMap);
        if (input.readBoolean()) {
            dumpFile = new File(input.readUTF());
        }
    }

    /**
     * Ids the agent did not remap keep their value.
     */
    public long map(long id) {
        return idMap.containsKey(id) ? idMap.get(id) : id;
    }

    public int getVersion() {
        return version;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public File getDumpFile() {
        return dumpFile;
    }

    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
