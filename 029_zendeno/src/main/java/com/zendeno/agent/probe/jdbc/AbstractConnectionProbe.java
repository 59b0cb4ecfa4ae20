package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.jdbc.impl.JdbcProbeImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;

/**
 * Base of the probes that track the connections of a resource and time the calls made on them.
 * A call runs through template methods: {@link #enterCall} starts the call record with
 * {@link #startCall}, {@link #exitCall} times it, hands it to {@link #completeCall} and
 * {@link #finishCall} and resets it with {@link #resetCallRecord}; a failed call reports its status
 * through {@link #recordStatus}. Per-thread bookkeeping lives in a {@link ProbeState}.
 */
public abstract class AbstractConnectionProbe extends AbstractProbe implements TelemetryFiller {
    /**
     * Whether a comment in front of a statement is left out of its description.
     */
    protected boolean removeLeadingComment;

    /**
     * Whether DataSource.getConnection goes to the getConnection handler rather than to the
     * data source one.
     */
    protected boolean useGetConnection;

    private JdbcProbeImpl probeImpl;

    private final ThreadLocal<ProbeState> threadState =
            ThreadSupportProvider.getSupport().createThreadLocal(() -> new ProbeState(this));

    protected AbstractConnectionProbe() {
    }

    protected AbstractConnectionProbe(JdbcProbeImpl probeImpl, boolean enabled) {
        this.probeImpl = probeImpl;
        this.enabled = enabled;
    }

    public JdbcProbeImpl getProbeImpl() {
        return probeImpl;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return ProbeMetaData.create("JDBC")
                .payload(true)
                .events(true)
                .telemetry(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    protected ProbeState currentState() {
        return threadState.get();
    }

    /**
     * Starts the record of a call on a connection or statement, unless one is already running on
     * this thread (a wrapper calling through to the driver).
     */
    public void enterCall(String statement) {
        if (!contextImpl.isEnabled() || statement == null) {
            return;
        }
        ProbeState state = currentState();
        if (state.callRecord != null) {
            return;
        }
        String initiator = reportsOpenStacks() ? null : captureStack();
        startCall(normalizeSql(statement), initiator, state);
    }

    /**
     * Ends the running call: its record is timed, described from the arguments (if given) and
     * handed on; sourceCode tells what the text of the call's event shows.
     */
    public void exitCall(Object statement, Object resultSet, int sourceCode, CallArgs args) {
        ProbeState state = currentState();
        CallRecord callRecord = state.callRecord;
        if (callRecord == null) {
            return;
        }
        try {
            callRecord.calculateTime(contextImpl);
            if (args != null) {
                fillDescription(callRecord, args);
            }
            completeCall(sourceCode, state, callRecord, statement, resultSet, args);
            finishCall(state, callRecord, null);
        } finally {
            resetCallRecord(state);
        }
    }

    /**
     * Ends the running call with an error code reported for the connection.
     */
    public void exitCallWithStatus(Object connection, int errorCode) {
        ProbeState state = currentState();
        if (state.callRecord == null) {
            return;
        }
        try {
            recordStatus(errorCode, state, connection);
        } finally {
            resetCallRecord(state);
        }
    }

    /**
     * Remembers a target to be recorded when the deferred work completes; it is held weakly.
     */
    public void deferCall(Object target) {
        currentState().deferredTarget = target == null ? null : new WeakReference<Object>(target);
    }

    public void completeDeferred() {
        ProbeState state = currentState();
        if (state.deferredTarget != null) {
            try {
                finishDeferred(state);
            } finally {
                state.deferredTarget = null;
            }
        }
    }

    /**
     * The object behind a deferred target, or null once it was collected.
     */
    protected Object resolveTarget(ProbeState state, Object target) {
        if (target instanceof Reference) {
            return ((Reference) target).get();
        }
        return target;
    }

    /**
     * Whether descriptions leave out a leading comment of the statement.
     */
    protected boolean describeArgs() {
        return removeLeadingComment;
    }

    /**
     * Appends the captured arguments in key order, e.g. " [1=42, 2='a']" for two parameters; null
     * or no arguments give an empty string.
     */
    protected String formatArguments(SortedMap<Object, String> arguments, StringBuilder builder) {
        if (arguments == null || arguments.isEmpty()) {
            return builder == null ? "" : builder.toString();
        }
        if (builder == null) {
            builder = new StringBuilder();
        }
        builder.append(" [");
        boolean first = true;
        for (Map.Entry<Object, String> entry : arguments.entrySet()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * The text of a captured stack, one frame a line.
     */
    protected String formatStack(String stack) {
        return stack == null ? "" : stack.trim();
    }

    private static String captureStack() {
        StackTraceElement[] frames = new Throwable().getStackTrace();
        StringBuilder builder = new StringBuilder();
        // Frames of the agent itself are left out.
        for (StackTraceElement frame : frames) {
            if (!frame.getClassName().startsWith("com.zendeno.agent.")) {
                builder.append(frame).append('\n');
            }
        }
        return builder.toString();
    }

    protected abstract void fillDescription(CallRecord out, CallArgs args);

    protected abstract CallRecord startCall(String statement, String callInitiator, ProbeState state);

    protected abstract boolean reportsOpenStacks();

    protected abstract String normalizeSql(String statement);

    protected abstract void resetCallRecord(ProbeState state);

    protected abstract SortedMap<Object, String> getArgumentMap(ProbeState state, Object statement, boolean forceCreate);

    protected abstract void completeCall(int sourceCode, ProbeState state, CallRecord callRecord, Object statement, Object resultSet, CallArgs args);

    protected abstract void finishCall(ProbeState state, CallRecord callRecord, Object closeEvent);

    protected abstract void finishDeferred(ProbeState state);

    protected abstract void recordStatus(int internalErrorCode, ProbeState state, Object connection);

    /**
     * Per-thread state: the running call, the targets of open and close calls in progress, a
     * deferred connection, and the arguments captured per statement.
     */
    protected static class ProbeState extends AbstractProbe.ThreadManagerHolder {
        public Object openTarget;
        public Object closeTarget;
        public boolean deferOpen;
        public Object deferredConnection;
        public boolean suppressed;
        public String callInitiator;
        public CallRecord callRecord;
        public Object deferredTarget;
        private final Map<Object, Object> entries = new WeakHashMap<Object, Object>();

        protected ProbeState(AbstractProbe probe) {
            super(probe);
        }

        public Map<Object, Object> getEntries() {
            return entries;
        }
    }

    /**
     * The timed payload of one call, described by its statement.
     */
    protected static class CallRecord extends BasePayloadInfo {
        public CallRecord(ProbeContext context, String statement, int count) {
            super(context, statement);
            setCount(count);
        }
    }

    /**
     * What is known of a call's arguments: the stack that made the call and a description of the
     * arguments.
     */
    protected static class CallArgs {
        private final String stack;
        private final String description;

        public CallArgs(String stack, String description) {
            this.stack = stack;
            this.description = description;
        }

        public String getStack() {
            return stack;
        }

        public String getDescription() {
            return description;
        }
    }
}
