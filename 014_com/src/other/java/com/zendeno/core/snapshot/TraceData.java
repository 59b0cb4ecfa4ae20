/*
 * Reads an array of traces followed by an array of int indices, each preceded by its count. Trace
 * objects come from a static factory shared by all instances; it creates plain Trace objects by
 * default, and setTraceFactory changes what every later read creates.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.Trace;

import java.io.IOException;

public class TraceData extends ProfilingData {
    /**
     * Static, so a replacement affects every TraceData instance in the process.
     */
    private static TraceFactory traceFactory = new DefaultTraceFactory();
    private Trace[] traceArray;
    private int[] traceIndices;

    public static void setTraceFactory(TraceFactory aTraceFactory) {
        traceFactory = aTraceFactory;
    }

    public static TraceFactory getTraceFactory() {
        return traceFactory;
    }

    public TraceData() {
    }

    public Trace[] getTraceArray() {
        return this.traceArray;
    }

    public int[] getTraceIndices() {
        return this.traceIndices;
    }

    @Override
    public void read(AgentDataInput ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        int traceCount = ois.readInt();
        this.traceArray = new Trace[traceCount];

        for(int i = 0; i < traceCount; ++i) {
            // The factory only creates the object, which then reads its own fields from the
            // stream.
            this.traceArray[i] = traceFactory.createTrace();
            this.traceArray[i].read(ois, protocolVersion);
        }

        // The index count is read separately and need not match the trace count.
        int indexCount = ois.readInt();
        this.traceIndices = new int[indexCount];

        for(int i = 0; i < indexCount; ++i) {
            this.traceIndices[i] = ois.readInt();
        }

    }

    @Override
    public boolean isTraced() {
        return true;
    }

    @Override
    public boolean isSampled() {
        return true;
    }

    private static class DefaultTraceFactory implements TraceFactory {
        private DefaultTraceFactory() {
        }

        @Override
        public Trace createTrace() {
            return new Trace();
        }
    }

    public interface TraceFactory {
        Trace createTrace();
    }
}
