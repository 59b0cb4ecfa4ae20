/*
 * Loads a snapshot in stages: after the common header it reads its own version, flags and a
 * completion flag. If loading is not complete and the version is supported, it reads two time maps
 * and a second completion flag. It then opens the file named on the stream and reads the snapshot
 * data sections into the collector, reads the session from the same file, and may copy a trailing
 * heap dump to a temp file. Time maps read here are used later through toInternal and toExternal.
 * Throwables raised while reading are printed and never propagated.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.intercept.StoredProbe;
import com.zendeno.agent.probe.structures.CallTreePayloads;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.StreamDataReader;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.internal.SnapshotLoadPerformer;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class SnapshotLoadResponse extends ProfilingData implements AddressIndexMapper {
    // status values
    public static final int STATUS_NONE = 0;
    /**
     * Negative status codes.
     */
    public static final int STATUS_FAILED = -1002;
    public static final int STATUS_CANCELLED = -1003;
    public static final int STATUS_TIMEOUT = -1004;

    /**
     * Taken from the stream body, not the version passed to read; every section of this load is
     * gated on it.
     */
    private int protocolVersion;
    private int sessionFlags;

    private ProfileData session;
    private SnapshotLoadPerformer collector;
    private AbstractConnection dataStore;
    /**
     * Filled by readTimeMaps with the first list's keys and values, and later given to
     * session.readFrom.
     */
    private Long2LongMap primaryTimeMap;
    /**
     * Used only while the probe sections are read, and set to null once readSnapshotData has
     * finished.
     */
    private Long2LongMap secondaryTimeMap;
    /**
     * Lazily built inverse of primaryTimeMap; see getMergedTimeMap.
     */
    private Long2LongMap mergedTimeMap;
    private File tempDumpFile;

    private boolean complete;

    public SnapshotLoadResponse(ProfileData session, SnapshotLoadPerformer collector, AbstractConnection dataStore) {
        this.session = session;
        this.collector = collector;
        this.dataStore = dataStore;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Builds the inverse of primaryTimeMap on first call and caches it. Example: primary {5 ->
     * 100} gives merged {100 -> 5}. If two keys share one value, the entry iterated last wins.
     * Returns null while primaryTimeMap is null.
     */
    public Long2LongMap getMergedTimeMap() {
        if (mergedTimeMap == null && primaryTimeMap != null) {
            mergedTimeMap = new Long2LongOpenHashMap();
            for (Long2LongMap.Entry entry : primaryTimeMap.long2LongEntrySet()) {
                mergedTimeMap.put(entry.getLongValue(), entry.getLongKey());
            }
        }
        return mergedTimeMap;
    }

    /**
     * Looks the value up in primaryTimeMap, so readTimeMaps must have run; a missing key gives the
     * map's default return value.
     */
    public long toInternal(long timestamp) {
        return primaryTimeMap.get(timestamp);
    }

    /**
     * Looks up the inverted map; requires primaryTimeMap to be set.
     */
    public long toExternal(long timestamp) {
        return getMergedTimeMap().get(timestamp);
    }

    public void read(DataReader dataReader, int protocolVersion0) throws IOException {
        super.read(dataReader, protocolVersion0);

        try {
            protocolVersion = dataReader.readInt();
            sessionFlags = dataReader.readInt();
            // True here means no further body follows.
            complete = dataReader.readBoolean();
            if (!complete) {
                // Versions above 10000 are handed to the session as unsupported, and nothing more
                // is read; versions of zero or less read nothing further either.
                if (protocolVersion > 10000) {
                     session.handleUnsupportedVersion();
                } else if (protocolVersion > 0) {

                    readTimeMaps(dataReader);

                    complete = dataReader.readBoolean();
                    if (!complete) {

                        // An unsigned short length, then that many bytes, decoded with the
                        // platform default charset to give the file path.
                        int fileNameLength = dataReader.readUnsignedShort();
                        byte[] buf = new byte[fileNameLength];
                        dataReader.readFully(buf);
                        String fileName = new String(buf);
                        File tmpFile = new File(fileName);
                        StreamDataReader in = new StreamDataReader(new BufferedInputStream(new FileInputStream(tmpFile)));
                        // The file reader must decode ids with the same width as the connection's
                        // reader.
                        in.setIdSize(dataReader.getIdSize());
                        // Files below version 9 have no snapshot data section, so the session data
                        // comes first.
                        if (protocolVersion >= 9) {
                            readSnapshotData(in, protocolVersion);
                        }
                        secondaryTimeMap = null;
                        session.readFrom(in, protocolVersion, primaryTimeMap, dataStore);
                        // section flag 4: a heap dump follows the snapshot data
                        if ((collector.getUsedSections() & 4) > 0 && in.available() > 0) {
                            tempDumpFile = File.createTempFile("jps", ".dmp");
                            copyStreamToFile(in, tempDumpFile);
                        }
                        // The named file is deleted after reading; any heap dump survives only as
                        // the copy in tempDumpFile.
                        in.close();
                        tmpFile.delete();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the snapshot data sections, each gated by version. Versions 28 to 37 carry a legacy
     * start-time list that is sent back over the connection. Version 30 and up append times to the
     * collector's list and read probe sections. Every version reads payload entries grouped by
     * call tree id, and version 30 and up end with node names. Example: version 29 reads the
     * legacy list and payloads; version 35 reads both time lists.
     */
    private void readSnapshotData(DataReader reader, int protocolVersion) throws IOException {
        IntArrayList startTimes;
        if (protocolVersion >= 28 && protocolVersion < 38) {
            startTimes = new IntArrayList();

            while (reader.readBoolean()) {
                int startTime = reader.readInt();
                startTimes.add(startTime);
            }

            dataStore.send(EvalRequestType.SNAPSHOT_UPDATE_LEGACY, new TelemetryTimesWriter(this, startTimes));
        }

        if (protocolVersion >= 30) {
            startTimes = (IntArrayList) collector.getJavaCollector().telemetryTimes;
            int timeCount = reader.readInt();
            // Appends to the collector's existing list rather than replacing it.
            startTimes.ensureCapacity(timeCount);
            for (int i0 = 0; i0 < timeCount; i0++) {
                int time = reader.readInt();
                startTimes.add(time);
            }

            while (reader.readBoolean()) {
                String probeName = reader.readUTF();

                // create a placeholder context if the probe is unknown
                ProbeContext context = collector.getJavaCollector().getProbeContext(probeName);
                if (context == null) {
                    // An unknown probe name gets a new context that is registered with the
                    // collector, so its data is still read and kept.
                    context = new ProbeContext(probeName, StoredProbe.class, null, ProbeContext.UNLIMITED);
                    collector.getJavaCollector().addProbeContext(context);
                }
                StoredProbe ce = (StoredProbe) context.getRecorder();

                ce.read(reader, secondaryTimeMap, dataStore, protocolVersion);
            }
        }

        // Built after the probe sections, so contexts added above are included; used only for
        // versions below 30.
        IntObjectHashMap contexts = new IntObjectHashMap();
        for (ProbeContext context : collector.getJavaCollector().allContexts) {
            contexts.put(context.getIndex(), context);
        }

        Map payloadMap = getPayloadMap();
        while (reader.readBoolean()) {
            PayloadEntry pe = new PayloadEntry();
            pe.readFields(reader, dataStore, protocolVersion, false);
            // Before version 30, payloads are also attached to the context whose index equals the
            // entry's type; unknown types are skipped.
            if (protocolVersion < 30) {
                ProbeContext context = (ProbeContext) contexts.get(pe.getType());
                if (context != null) {
                    context.addPayload(pe);
                }
            }

            Integer callTreeId = pe.getCallTreeId();
            CallTreePayloads existingEntry = (CallTreePayloads) payloadMap.get(callTreeId);
            if (existingEntry == null) {
                // The first entry for a call tree id starts a group; later entries with the same
                // id join it.
                payloadMap.put(callTreeId, new CallTreePayloads(pe, Integer.MAX_VALUE));
            } else {
                existingEntry.add(pe);
            }
        }

        if (protocolVersion >= 30) {
            while (reader.readBoolean()) {
                int id = reader.readInt();
                String description = reader.readUTF();
                dataStore.setNodeName(id, description);
            }
        }
    }

    private Map getPayloadMap() {
        return collector.getJavaCollector().getCallTreePayloadMap();
    }

    /**
     * The format int sets the id width used by readId. Both maps are flag-led lists of pairs; the
     * first map's values are packed longs, the second's plain longs.
     */
    private void readTimeMaps(DataReader dataReader) throws IOException {
        int format = dataReader.readInt();
        primaryTimeMap  = new Long2LongOpenHashMap();
        while (dataReader.readBoolean()) {
            long internalTime1 = dataReader.readId(format);
            long externalTime1 = dataReader.readPackedLong();
            primaryTimeMap.put(internalTime1, externalTime1);
        }

        secondaryTimeMap  = new Long2LongOpenHashMap();
        while (dataReader.readBoolean()) {
            long internalTime2 = dataReader.readId(format);
            long externalTime2 = dataReader.readLong();
            secondaryTimeMap.put(internalTime2, externalTime2);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isBlocking() {
        return true;
    }

    /**
     * True, unlike the base default.
     */
    public boolean isStreamed() {
        return true;
    }

    /**
     * Copies in 8 KB chunks until end of stream; only the output is closed here, and the caller
     * closes the input.
     */
    private static void copyStreamToFile(InputStream in, File tempDumpFile) throws IOException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(tempDumpFile);
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1)
                out.write(buf, 0, count);
        } finally {
            if (out != null)
                out.close();
        }
    }

    public File getTempDumpFile() {
        return tempDumpFile;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
