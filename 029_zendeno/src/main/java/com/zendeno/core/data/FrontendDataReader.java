package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.LoadConnection;
import com.zendeno.core.analysis.SnapshotTask;
import com.zendeno.core.model.SessionWriter;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The snapshot loader's reply to GET_LOAD_DATA: the snapshot's version, the id remapper,
 * the load information, the file range that holds the heap dump and the session data, which goes
 * into the data store.
 */
public class FrontendDataReader extends ProfilingData {

    /**
     * A frontend data entry of a saved snapshot; its data and extra bytes follow the entry list in
     * the stream.
     */
    public static class FrontendEntry {
        private final String name;
        private final int version;
        private final String content;
        private final long dataLength;
        private final long extraLength;

        public FrontendEntry(String name, int version, String content, long dataLength, long extraLength) {
            this.name = name;
            this.version = version;
            this.content = content;
            this.dataLength = dataLength;
            this.extraLength = extraLength;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public String getContent() {
            return content;
        }

        public long getDataLength() {
            return dataLength;
        }

        public long getExtraLength() {
            return extraLength;
        }
    }

    /**
     * What a snapshot read without an agent holds: which views have data, the GC data and, per
     * probe key, whether the probe recorded anything.
     */
    public static class Options {
        private final boolean callTree;
        private final boolean allocations;
        private final boolean heap;
        private final boolean monitors;
        private final boolean threadDumps;
        private final boolean gcData;
        private final Map<String, Object> payloadTypes;

        public Options(boolean callTree, boolean allocations, boolean heap, boolean monitors, boolean threadDumps,
                boolean gcData, Map<String, Object> payloadTypes) {
            this.callTree = callTree;
            this.allocations = allocations;
            this.heap = heap;
            this.monitors = monitors;
            this.threadDumps = threadDumps;
            this.gcData = gcData;
            this.payloadTypes = payloadTypes;
        }

        public boolean hasCallTree() {
            return callTree;
        }

        public boolean hasAllocations() {
            return allocations;
        }

        public boolean hasHeap() {
            return heap;
        }

        public boolean hasMonitors() {
            return monitors;
        }

        public boolean hasThreadDumps() {
            return threadDumps;
        }

        public boolean hasGcData() {
            return gcData;
        }

        public Map<String, Object> getPayloadTypes() {
            return payloadTypes;
        }
    }

    private final SessionWriter dataStore;
    private final LoadConnection connection;
    private int version;
    private boolean complete;
    private Long2LongMap idRemapper;
    private LoadInfo loadInfo;
    private long start;
    private long end;
    private boolean temporary;
    private Options summary;

    public FrontendDataReader(SessionWriter dataStore, SnapshotTask loader, LoadConnection connection) {
        this.dataStore = dataStore;
        this.connection = connection;
    }

    /**
     * Reads the entry list in the layout SnapshotFileData writes it: a presence flag, the count,
     * then per entry the name, the data and extra lengths and the optional version and content.
     */
    public static void read(DataReader in, List<FrontendEntry> entries) throws IOException {
        if (in.readBoolean()) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                long dataLength = in.readLong();
                long extraLength = in.readLong();
                int version = in.readBoolean() ? in.readInt() : 0;
                String content = in.readBoolean() ? in.readUTF() : null;
                entries.add(new FrontendEntry(name, version, content, dataLength, extraLength));
            }
        }
    }

    /**
     * Nothing follows a complete reply. Otherwise the session's start time comes first, then the id
     * remapper as key/value pairs ended by false, then the optional load information; unless the
     * load is complete after that, the file range of the chunk and the session data follow.
     */
    @Override
    public void read(DataReader in, int serialVersion) throws IOException {
        version = in.readInt();
        // The loader's flags; nothing here uses them.
        in.readInt();
        complete = in.readBoolean();
        if (!complete) {
            // The session's start time comes first, so that the session data read below can shift
            // its times by it.
            connection.setStartTime(in.readLong());
            idRemapper = new Long2LongOpenHashMap();
            while (in.readBoolean()) {
                long key = in.readLong();
                idRemapper.put(key, in.readLong());
            }
            if (in.readBoolean()) {
                loadInfo = new LoadInfo();
                loadInfo.read(in, version);
            }
            complete = in.readBoolean();
            if (!complete) {
                byte[] name = new byte[in.readUnsignedShort()];
                in.readFully(name);
                file = new File(new String(name));
                start = in.readLong();
                end = in.readLong();
                temporary = in.readBoolean();
                if (in.readBoolean()) {
                    dataStore.readFrom(in, version, idRemapper, connection);
                } else if (in.readBoolean()) {
                    dataStore.beginXmlLoad(connection);
                } else {
                    dataStore.beginBinaryLoad(connection);
                }
            }
        }
    }

    /**
     * The chunk could not be turned into an analysis; the failure refers to the given source file.
     */
    public void fail(Throwable t, File sourceFile) {
        error = t;
        failed = true;
        file = sourceFile;
    }

    public int getVersion() {
        return version;
    }

    public Long2LongMap getIdRemapper() {
        return idRemapper;
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * What the snapshot holds; null for a snapshot read by the agent's loader.
     */
    public Options getSummary() {
        return summary;
    }

    public void setSummary(Options summary) {
        this.summary = summary;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
