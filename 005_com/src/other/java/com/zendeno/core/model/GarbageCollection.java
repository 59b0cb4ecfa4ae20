/*
 * Holds one garbage collection's record: timings, name and cause, reference counts, phase pauses
 * and optional heap and metaspace summaries from before and after. It is filled either from a
 * DataInput stream or piece by piece through copyFrom, the setters and addPhasePause. write emits
 * exactly the layout the stream constructor reads, so the two must change together. copy makes a
 * separate object whose pause list is new but holds the same pause and summary objects.
 */
package com.zendeno.core.model;

import com.zendeno.agent.events.gc.GcEventData;
import com.zendeno.agent.events.gc.GcPhasePause;
import com.zendeno.agent.events.gc.HeapSummary;
import com.zendeno.agent.events.gc.MetaspaceSummary;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GarbageCollection {

    /**
     * Identifies the collection; written first, and the only field the id constructor sets.
     */
    public final int gcId;

    private final List<GcPhasePause> phasePauses = new ArrayList<>();

    /**
     * Start time is in microseconds, while duration and pause values are in nanoseconds.
     */
    protected long startTimeMicros;
    protected long durationNanos;
    protected long sumOfPausesNanos;
    protected long longestPauseNanos;

    protected String name;
    protected String cause;

    protected long softRefs;
    protected long weakRefs;
    protected long finalRefs;
    protected long phantomRefs;

    protected HeapSummary heapSummaryBefore;
    protected HeapSummary heapSummaryAfter;
    protected MetaspaceSummary metaspaceSummaryBefore;
    protected MetaspaceSummary metaspaceSummaryAfter;

    public GarbageCollection(int id) {
        gcId = id;
    }

    /**
     * Reads fields in the order write emits them; each summary is preceded by a boolean saying
     * whether it is present, and idSize is passed on to the pause and summary readers.
     */
    public GarbageCollection(DataInput input, int idSize) throws IOException {
        gcId = input.readInt();

        int phaseCount = input.readInt();
        for (int index = 0; index < phaseCount; ++index) {
            phasePauses.add(new GcPhasePause(input, idSize));
        }

        startTimeMicros = input.readLong();
        durationNanos = input.readLong();
        sumOfPausesNanos = input.readLong();
        longestPauseNanos = input.readLong();

        name = input.readUTF();
        cause = input.readUTF();

        softRefs = input.readLong();
        weakRefs = input.readLong();
        finalRefs = input.readLong();
        phantomRefs = input.readLong();

        if (input.readBoolean()) {
            heapSummaryBefore = new HeapSummary(input, idSize);
        }
        if (input.readBoolean()) {
            heapSummaryAfter = new HeapSummary(input, idSize);
        }
        if (input.readBoolean()) {
            metaspaceSummaryBefore = new MetaspaceSummary(input, idSize);
        }
        if (input.readBoolean()) {
            metaspaceSummaryAfter = new MetaspaceSummary(input, idSize);
        }
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(gcId);

        output.writeInt(phasePauses.size());
        for (GcPhasePause pause : phasePauses) {
            pause.write(output);
        }

        output.writeLong(startTimeMicros);
        output.writeLong(durationNanos);
        output.writeLong(sumOfPausesNanos);
        output.writeLong(longestPauseNanos);

        // A null name or cause is written as empty text, so after a round trip it reads back as an
        // empty string, which isValid still rejects.
        output.writeUTF(name == null ? "" : name);
        output.writeUTF(cause == null ? "" : cause);

        output.writeLong(softRefs);
        output.writeLong(weakRefs);
        output.writeLong(finalRefs);
        output.writeLong(phantomRefs);

        // Order is heap before, heap after, metaspace before, metaspace after, matching the
        // reader.
        writeHeapSummary(heapSummaryBefore, output);
        writeHeapSummary(heapSummaryAfter, output);
        writeMetaspaceSummary(metaspaceSummaryBefore, output);
        writeMetaspaceSummary(metaspaceSummaryAfter, output);
    }

    /**
     * Writes a presence flag, then the summary only when it is not null.
     */
    private static void writeMetaspaceSummary(MetaspaceSummary summary, DataOutput output) throws IOException {
        if (summary == null) {
            output.writeBoolean(false);
        } else {
            output.writeBoolean(true);
            summary.write(output);
        }
    }

    private static void writeHeapSummary(HeapSummary summary, DataOutput output) throws IOException {
        if (summary == null) {
            output.writeBoolean(false);
        } else {
            output.writeBoolean(true);
            summary.write(output);
        }
    }

    /**
     * Valid only with a non-empty name and a non-zero start time; an object built from just an id
     * fails both.
     */
    public boolean isValid() {
        return name != null && !name.isEmpty() && startTimeMicros != 0;
    }

    public int getGcId() {
        return gcId;
    }

    /**
     * Returns the live list, so changes by callers affect this record.
     */
    public List<GcPhasePause> getPhasePauses() {
        return phasePauses;
    }

    public long getStartTimeMicros() {
        return startTimeMicros;
    }

    public long getDurationNanos() {
        return durationNanos;
    }

    public long getSumOfPausesNanos() {
        return sumOfPausesNanos;
    }

    public long getLongestPauseNanos() {
        return longestPauseNanos;
    }

    public String getName() {
        return name;
    }

    public String getCause() {
        return cause;
    }

    public long getSoftRefs() {
        return softRefs;
    }

    public long getWeakRefs() {
        return weakRefs;
    }

    public long getFinalRefs() {
        return finalRefs;
    }

    public long getPhantomRefs() {
        return phantomRefs;
    }

    public HeapSummary getHeapSummaryBefore() {
        return heapSummaryBefore;
    }

    public HeapSummary getHeapSummaryAfter() {
        return heapSummaryAfter;
    }

    public MetaspaceSummary getMetaspaceSummaryBefore() {
        return metaspaceSummaryBefore;
    }

    public MetaspaceSummary getMetaspaceSummaryAfter() {
        return metaspaceSummaryAfter;
    }

    public void setSoftRefs(long softRefs) {
        this.softRefs = softRefs;
    }

    public void setWeakRefs(long weakRefs) {
        this.weakRefs = weakRefs;
    }

    public void setFinalRefs(long finalRefs) {
        this.finalRefs = finalRefs;
    }

    public void setPhantomRefs(long phantomRefs) {
        this.phantomRefs = phantomRefs;
    }

    public void addPhasePause(GcPhasePause pause) {
        phasePauses.add(pause);
    }

    /**
     * Pause and summary objects are shared with the original, so mutating one shows in both; only
     * the list holding the pauses is separate.
     */
    public GarbageCollection copy() {
        GarbageCollection gc = new GarbageCollection(gcId);
        gc.startTimeMicros = startTimeMicros;
        gc.durationNanos = durationNanos;
        gc.sumOfPausesNanos = sumOfPausesNanos;
        gc.longestPauseNanos = longestPauseNanos;
        gc.name = name;
        gc.cause = cause;
        gc.heapSummaryBefore = heapSummaryBefore;
        gc.heapSummaryAfter = heapSummaryAfter;
        gc.metaspaceSummaryBefore = metaspaceSummaryBefore;
        gc.metaspaceSummaryAfter = metaspaceSummaryAfter;
        gc.softRefs = softRefs;
        gc.weakRefs = weakRefs;
        gc.finalRefs = finalRefs;
        gc.phantomRefs = phantomRefs;
        gc.phasePauses.addAll(phasePauses);
        return gc;
    }

    @Override
    public String toString() {
        return "GarbageCollection{" +
                "gcId=" + gcId +
                ", phasePauses=" + phasePauses +
                ", startTimeMicros=" + startTimeMicros +
                ", durationNanos=" + durationNanos +
                ", sumOfPausesNanos=" + sumOfPausesNanos +
                ", longestPauseNanos=" + longestPauseNanos +
                ", name='" + name + '\'' +
                ", cause='" + cause + '\'' +
                ", softRefs=" + softRefs +
                ", weakRefs=" + weakRefs +
                ", finalRefs=" + finalRefs +
                ", phantomRefs=" + phantomRefs +
                ", heapSummaryBefore=" + heapSummaryBefore +
                ", heapSummaryAfter=" + heapSummaryAfter +
                ", metaspaceSummaryBefore=" + metaspaceSummaryBefore +
                ", metaspaceSummaryAfter=" + metaspaceSummaryAfter +
                '}';
    }

    /**
     * Copies timings, name and cause only; reference counts, summaries and phase pauses keep their
     * current values.
     */
    public void copyFrom(GcEventData data) {
        startTimeMicros = data.startTimeMicros;
        durationNanos = data.durationNanos;
        sumOfPausesNanos = data.sumOfPausesNanos;
        longestPauseNanos = data.longestPauseNanos;
        name = data.name;
        cause = data.cause;
    }

    /**
     * The summary's own before flag chooses the slot, and a later summary for the same slot
     * replaces the earlier one.
     */
    public void setHeapSummary(HeapSummary summary) {
        if (summary.isBefore()) {
            heapSummaryBefore = summary;
        } else {
            heapSummaryAfter = summary;
        }
    }

    public void setMetaspaceSummary(MetaspaceSummary summary) {
        if (summary.isBefore()) {
            this.metaspaceSummaryBefore = summary;
        } else {
            this.metaspaceSummaryAfter = summary;
        }
    }
}
