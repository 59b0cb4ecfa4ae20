/*
 * Reads an array of monitor events and an array of int indexes from an agent event; each event
 * object comes from a process-wide factory that a caller can replace with any MonitorEvent
 * producer.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.MonitorEvent;

import java.io.IOException;

public class TraceData extends ProfilingData {
    private static final MonitorEvent[] EMPTY_TRACES;
    private static final int[] EMPTY_INDEXES;
    /**
     * Static and shared by all instances, so replacing it affects every later read.
     */
    private static TraceFactory traceFactory;
    private MonitorEvent[] traces;
    private int[] indexes;

    public static void setTraceFactory(final TraceFactory factory) {
        TraceData.traceFactory = factory;
    }

    public static TraceFactory getTraceFactory() {
        return TraceData.traceFactory;
    }

    /**
     * The arguments replace the empty defaults as given, so null stays null.
     */
    public TraceData(final MonitorEvent[] traces, final int[] indexes) {
        this.traces = TraceData.EMPTY_TRACES;
        this.indexes = TraceData.EMPTY_INDEXES;
        this.traces = traces;
        this.indexes = indexes;
    }

    /**
     * Starts with the shared empty arrays, so the getters return empty arrays before a read.
     */
    public TraceData() {
        this.traces = TraceData.EMPTY_TRACES;
        this.indexes = TraceData.EMPTY_INDEXES;
    }

    public MonitorEvent[] getTraces() {
        return this.traces;
    }

    public int[] getIndexes() {
        return this.indexes;
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
        // Layout is an int count of events, each created by the factory and then reading itself,
        // followed by an int count and that many ints.
        final int traceCount = agentEvent.readInt();
        this.traces = new MonitorEvent[traceCount];
        for (int j = 0; j < traceCount; ++j) {
            this.traces[j] = TraceData.traceFactory.createTrace();
            this.traces[j].read(agentEvent, n);
        }
        final int indexCount = agentEvent.readInt();
        this.indexes = new int[indexCount];
        for (int i = 0; i < indexCount; ++i) {
            this.indexes[i] = agentEvent.readInt();
        }
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    static {
        EMPTY_TRACES = new MonitorEvent[0];
        EMPTY_INDEXES = new int[0];
        // The default factory is installed at class load, so reads work before any setter call.
        TraceData.traceFactory = new DefaultTraceFactory();
    }

    private static class DefaultTraceFactory implements TraceFactory
    {
        @Override
        public MonitorEvent createTrace() {
            return new MonitorEvent();
        }
    }

    public interface TraceFactory
    {
        MonitorEvent createTrace();
    }
}
