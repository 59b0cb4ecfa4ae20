/*
 * Reuses the statement payload flow of its superclass and adds every finished statement's time and
 * primary count into two LongAdders. fillTelemetryData drains them into a byte total and a
 * time-per-byte figure. onStatementEnd also records and attaches an info event named by the
 * statement text, and turning recording off resets both adders.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.ProbeContext;

import java.util.concurrent.atomic.LongAdder;

public class ThroughputProbe extends CassandraProbe implements TelemetryFiller {

    private LongAdder bytesAdder;
    private LongAdder timeAdder;
    
    public ThroughputProbe() {
        super(true);
        bytesAdder = new LongAdder();
        timeAdder = new LongAdder();
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] dest) {
        // sumThenReset drains each adder, so each call reports only what arrived since the
        // previous one. An add that lands between the two drains can fall into different intervals
        // for bytes and time.
        long bytes = bytesAdder .sumThenReset();
        long time = timeAdder .sumThenReset();
        
        dest[0] = bytes;

        // With no bytes, dest[1] is set to Long.MIN_VALUE rather than dividing by zero; e.g. 4000
        // time over 2000 bytes gives 2.
        if (bytes > 0) {
            dest[1] = time / bytes;
        } else {
            dest[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean recording, boolean active, boolean recordGlobally) {
        super.setRecording(recording, active, recordGlobally);
        
        if (!recording) {
            bytesAdder .reset();
            timeAdder .reset();
        }
    }

    @Override
    protected StatementPayload createPayload(ThreadState state, int kind, String className) {
        StatementPayload ev = new StatementPayload(contextImpl, kind, className, metaData);
        // Stores the new payload on the thread state so later statement callbacks receive it.
        state.payload = ev;
        return ev;
    }

    @Override
    protected void recordPayload(ThreadState state, StatementPayload pe) {
        contextImpl.recordPayload(state.threadManager, pe);
    }

    @Override
    protected void onStatementEnd(ThreadState state, StatementPayload pe) {
        // state may be null, in which case a null thread manager is passed to record and attach.
        ProbeThreadManager ptm = state != null ? state.threadManager : null;

        PayloadProbeEvent ev = contextImpl.recordInfoEvent(ptm, pe, pe.getEventIndex(), null);
        ev.setDescriptorByName(contextImpl, pe.takeStatementText());

        contextImpl.attach(ptm, ev);
        
        timeAdder .add((int) pe.getTime(4));
        bytesAdder .add(pe.getPrimaryCount());
    }
}
