package com.zendeno.core.comm.reply;

import com.zendeno.core.data.TraceData;

/**
 * Reply with the agent's class reloading information. The reader resynchronizes on the next
 * packet marker after the header. Its factory makes the trace entries that the telemetry snapshot
 * reads back.
 */
public class ArrayResponse extends Response {
    private static Factory factory = new DefaultFactory();

    public static Factory getFactory() {
        return factory;
    }

    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }

    private static class DefaultFactory implements Factory {
        public TraceData create() {
            return new TraceData();
        }
    }

    public interface Factory {
        TraceData create();
    }
}
