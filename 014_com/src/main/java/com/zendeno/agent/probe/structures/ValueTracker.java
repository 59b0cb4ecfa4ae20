/*
 * Accumulates one tracked measurement per interval, either payload totals or probe event samples,
 * and folds each interval into a per-slot Statistic when flush is called. A live tracker sizes its
 * value, count and statistic arrays from its TrackingInfo and metadata. A tracker read from a
 * stream restores only its id, tracking info, sequence and statistics, so its values and counts
 * stay null. accumulate and accumulateSample add into the current interval. flush moves those
 * totals into statistics, either as averages per call or as sums, and then zeroes them. write
 * serializes the tracker and can clear its sequence.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.util.data.stats.Statistic;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ValueTracker {
    /**
     * Shared by all instances, it gives each tracker built in memory an id counting up from 1.
     */
    private static int nextId = 0;

    private int id;
    private TrackingInfo tracking;
    private int sequence;

    private int[] values;
    private int[] counts;
    private Statistic[] statistics;

    private boolean reported = false;


    public ValueTracker(TrackingInfo tracking, MetaDataImpl meta) {
        id = ++nextId;
        this.tracking = tracking;

        // A hotspot tracking TIMES gets four slots, filled by accumulate from runnable, waiting,
        // blocked and net-io micros. Other hotspots get one slot, and every other object type gets
        // one slot per event in the metadata, indexed by eventNo.
        if (tracking.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (tracking.getValueType() == ProbeValueType.TIMES) {
                values = new int[4];
            } else {
                values = new int[1];
            }
        } else {
            values = new int[meta.getEventMetaData().getEvents().length];
        }
        counts = new int[values.length];
        statistics = new Statistic[values.length];
        for (int i = 0; i < statistics.length; i++) statistics[i] = new Statistic();
    }

    public ValueTracker(DataInput in, int version) throws IOException {
        id = in.readInt();
        tracking = new TrackingInfo();
        boolean hasTrackingInfo = in.readBoolean();
        if (hasTrackingInfo) {
            tracking.read(in, version);
        }
        sequence = in.readInt();
        statistics = PayloadRecorder.readTelemetry(in);
    }

    public synchronized void write(DataOutput out, boolean reset) throws IOException {
        out.writeInt(id);
        // tracking info is sent only once when resetting
        if (reset && reported) {
            out.writeBoolean(false);
        } else {
            reported = true;
            out.writeBoolean(true);
            tracking.write(out);
        }
        out.writeInt(sequence);

        PayloadRecorder.writeTelemetry(out, statistics, reset);
        // The sequence is cleared only after it has been written, so the value sent is the one
        // captured by flush.
        if (reset) sequence = 0;
    }

    public synchronized void accumulate(BasePayloadInfo info) {
        // Each of the four time slots adds the payload count to its own counter, so flush can
        // divide each summed time by the number of calls.
        if (tracking.getValueType() == ProbeValueType.TIMES) {
            values[0] += info.getRunnableMicro();
            counts[0] += info.getCount();
            values[1] += info.getWaitingMicro();
            counts[1] += info.getCount();
            values[2] += info.getBlockedMicro();
            counts[2] += info.getCount();
            values[3] += info.getNetioMicro();
            counts[3] += info.getCount();
        } else {
            values[0] += info.getCount();
        }
    }

    /**
     * eventNo must be below the slot count chosen in the constructor. TIMES adds the duration and
     * one call, THROUGHPUT adds the amount, and any other type counts events.
     */
    public synchronized void accumulateSample(int eventNo, ProbeSample sample) {
        if (tracking.getValueType() == ProbeValueType.TIMES) {
            counts[eventNo] += 1;
            values[eventNo] += sample.getDuration();
        } else if (tracking.getValueType() == ProbeValueType.THROUGHPUT) {
            values[eventNo] += sample.getAmount();
        } else {
            values[eventNo] += 1;
        }
    }

    public synchronized void flush(int sequence) {
        // The sequence is captured only while the first statistic has no entries yet, so it marks
        // the earliest flush that went into the data now held.
        if (statistics[0].getCount() == 0) this.sequence = sequence;
        for (int i = 0; i < values.length; i++) {
            if (tracking.getValueType() == ProbeValueType.TIMES) {
                // record the average per call
                if (counts[i] > 0) {
                    // Integer division is used: for example, 1000 micros over 3 calls records 333.
                    // An interval with no calls records 0.
                    statistics[i].add(values[i] / counts[i]);
                } else {
                    statistics[i].add(0);
                }
                values[i] = 0;
                counts[i] = 0;
            } else {
                statistics[i].add(values[i]);
                values[i] = 0;
            }
        }
    }
}
