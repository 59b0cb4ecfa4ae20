/*
 * Collects per-interval values for one tracked probe: accumulate and accumulateEvent add into
 * running sums, flush turns each slot's sums into one sample, and write sends the samples with the
 * tracking info. The slot count is fixed at construction: four for a hotspot with TIMES values,
 * one for other hotspots, and otherwise one per event label. The stream constructor reads back
 * what write emits, in the same order: id, info flag and info, timestamp, then the sample lists.
 * The synchronized methods keep notifications and flushes from different threads from
 * interleaving.
 */
package com.zendeno.agent.probe.structures;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeAccumulator {
    /**
     * Shared counter that gives each new accumulator an id, starting at 1.
     */
    private static int nextId = 0;

    private TrackingInfo info;
    private int id;
    /**
     * Set after the first full write, so later change-only writes can skip the tracking info.
     */
    private boolean sent = false;
    /**
     * Time offset of the first flush into empty sample lists; reset to 0 after each change-only
     * write.
     */
    private int timestamp;
    private IntList[] stats;
    private int[] sums;
    private int[] counts;

    public ProbeAccumulator(TrackingInfo info, ProbeMetaData metaData) {
        id = ++nextId;
        this.info = info;
        if (info.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (info.getValueType() == ProbeValueType.TIMES) {
                sums = new int[4];
            } else {
                sums = new int[1];
            }
        } else {
            sums = new int[metaData.getEventMetaData().getLabels().length];
        }
        counts = new int[sums.length];
        stats = new IntList[sums.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new IntArrayList();
        }
    }

    public ProbeAccumulator(DataInput input, int version) throws IOException {
        id = input.readInt();
        info = new TrackingInfo();
        if (input.readBoolean()) {
            info.read(input, version);
        }
        timestamp = input.readInt();
        stats = EventRecorder.readTelemetry(input);
    }

    public synchronized void write(DataOutput output, boolean sendOnlyOnChanges) throws IOException {
        output.writeInt(id);
        if (sendOnlyOnChanges && sent) {
            output.writeBoolean(false);
        } else {
            sent = true;
            output.writeBoolean(true);
            info.write(output);
        }
        output.writeInt(timestamp);
        EventRecorder.writeTelemetryArray(output, stats, sendOnlyOnChanges);
        if (sendOnlyOnChanges) {
            timestamp = 0;
        }
    }

    public synchronized void accumulate(BasePayloadInfo payload) {
        if (info.getValueType() == ProbeValueType.TIMES) {
            // Slots 0 to 3 hold runnable, waiting, blocked and network-I/O time, and each is
            // counted by the payload's primary count.
            sums[0] += (int) payload.getRunnableMicro();
            counts[0] += payload.getPrimaryCount();
            sums[1] += (int) payload.getWaitingMicro();
            counts[1] += payload.getPrimaryCount();
            sums[2] += (int) payload.getBlockedMicro();
            counts[2] += payload.getPrimaryCount();
            sums[3] += (int) payload.getNetioMicro();
            counts[3] += payload.getPrimaryCount();
        } else {
            sums[0] += payload.getPrimaryCount();
        }
    }

    public synchronized void accumulateEvent(int idx, BaseProbeEvent event) {
        if (info.getValueType() == ProbeValueType.TIMES) {
            counts[idx]++;
            sums[idx] += (int) event.getDuration();
        } else if (info.getValueType() == ProbeValueType.THROUGHPUT) {
            sums[idx] += event.getThroughput();
        } else {
            sums[idx]++;
        }
    }

    /**
     * For TIMES a slot's sample is its average, e.g. sums 300 over counts 3 gives 100, and 10/3
     * truncates to 3; a slot with no counts gives 0. Other types store the raw sum. Sums and
     * counts then restart at zero.
     */
    public synchronized void flush(int timeOffset) {
        if (stats[0].size() == 0) {
            timestamp = timeOffset;
        }
        for (int i = 0; i < sums.length; i++) {
            if (info.getValueType() == ProbeValueType.TIMES) {
                if (counts[i] > 0) {
                    stats[i].add(sums[i] / counts[i]);
                } else {
                    stats[i].add(0);
                }
                sums[i] = 0;
                counts[i] = 0;
            } else {
                stats[i].add(sums[i]);
                sums[i] = 0;
            }
        }
    }
}
