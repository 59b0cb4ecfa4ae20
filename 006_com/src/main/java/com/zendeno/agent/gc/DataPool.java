package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.GcSnapshot;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the garbage collections that GCRecording reports until they are sent to the frontend or
 * saved with a snapshot.
 */
public class DataPool {
    public static final DataPool INSTANCE = new DataPool();

    /**
     * The availability code the native side asks for before fetching GC data.
     */
    public enum Status {
        NOT_RECORDED((byte)0),
        EMPTY((byte)1),
        AVAILABLE((byte)2);

        private final byte code;

        Status(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    // Records not yet sent with a differential transfer.
    private static final List<GcSnapshot.Record> pending = new ArrayList<GcSnapshot.Record>();
    // All records since the last reset, for snapshots.
    private static final List<GcSnapshot.Record> all = new ArrayList<GcSnapshot.Record>();
    private static volatile boolean recorded;

    private DataPool() {
    }

    static synchronized void add(GcSnapshot.Record record) {
        recorded = true;
        pending.add(record);
        all.add(record);
    }

    static void setRecorded() {
        recorded = true;
    }

    public static synchronized void reset() {
        pending.clear();
        all.clear();
    }

    public static synchronized Status getStatus() {
        if (!recorded) {
            return Status.NOT_RECORDED;
        }
        return all.isEmpty() ? Status.EMPTY : Status.AVAILABLE;
    }

    /**
     * Writes the records not sent yet; with clear they count as sent afterwards.
     */
    public static synchronized void writeTo(DataOutput out, boolean clear) throws IOException {
        new GcSnapshot(new ArrayList<GcSnapshot.Record>(pending)).write(out);
        if (clear) {
            pending.clear();
        }
    }

    /**
     * Writes all records since the last reset, as saved with a snapshot.
     */
    public static synchronized void writeTo(DataOutput out) throws IOException {
        new GcSnapshot(new ArrayList<GcSnapshot.Record>(all)).write(out);
    }

    /**
     * All records since the last reset; with clear the pending ones count as sent.
     */
    public synchronized GcSnapshot snapshot(boolean clear) {
        GcSnapshot snapshot = new GcSnapshot(new ArrayList<GcSnapshot.Record>(all));
        if (clear) {
            pending.clear();
        }
        return snapshot;
    }
}
