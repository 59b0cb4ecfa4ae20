/*
 * Records each started child process as a named control object, links its standard streams to it,
 * times reads and writes on those streams as throughput events, and reports the exit code when the
 * process ends. Interception definitions route process start, stream getters, waits and stream
 * reads into the public callbacks. A start registers the process under one shared lock, either
 * with a polling daemon thread or in a pending identity map; endProcess and the poller remove it
 * before reporting, so each registration yields at most one exit report. Stream I/O works in
 * pairs: a begin call stores a per-thread payload, and the matching end or abort call on the same
 * thread consumes or discards it.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.ClassDefinition;
import com.zendeno.agent.probe.support.FieldDefinition;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Declares the I/O callbacks by name, parameter kind and return kind; their flag value is the same
 * one passed to the read interceptions in getInterceptionMethods.
 */
@ClassDefinition(methods = {@FieldDefinition(name = "writeIo", flags = 34359803904L, returnType = ArgumentKind.VOID), @FieldDefinition(name = "writeArrayIo", flags = 34359803904L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID), @FieldDefinition(name = "writeBytesIo", flags = 34359803904L, parameterType = ArgumentKind.INT, returnType = ArgumentKind.VOID), @FieldDefinition(name = "readIo", flags = 34359803904L, returnType = ArgumentKind.INT), @FieldDefinition(name = "readBytesIo", flags = 34359803904L, returnType = ArgumentKind.INT)})
public class ProcessProbe extends AbstractProbe {
    private static final int FLAG_NONE = 0;
    private static final int FLAG_SET = 1;
    // Class names are in slash form as the interception definitions expect; both process
    // implementation classes are listed, so the same callbacks fire whichever one the running JDK
    // defines.
    static final String PROCESS_IMPL_CLASS = "java/lang/ProcessImpl";
    static final String UNIX_PROCESS_CLASS = "java/lang/UNIXProcess";
    static final String PROCESS_INPUT_STREAM_CLASS = "java/lang/ProcessInputStream";
    private static final String START_METHOD = "start";
    private static final String WAIT_FOR_METHOD = "waitFor";
    static final String GET_INPUT_STREAM_METHOD = "getInputStream";
    static final String GET_ERROR_STREAM_METHOD = "getErrorStream";
    static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream";
    // Both values are computed once at class load and together decide isTrackingLive.
    private static final boolean IS_WINDOWS = AgentEnvironment.isWindows();
    private static final boolean HOOK_ENABLED = JavaVersion.isJava9OrLater();
    public static final String LIVE_PROCESSES_GROUP = "Live Processes";
    public static final String RECORDED_LIVE_PROCESSES = "Recorded Live Processes";
    public static final String PROCESS_STREAM_OPERATIONS_GROUP = "Process Stream Operations";
    public static final String WRITE_THROUGHPUT_GROUP = "Process Stream Write Throughput";
    public static final String READ_THROUGHPUT_GROUP = "Process Stream Read Throughput";
    public static final String PARAMETERS_NAME = "Parameters";
    public static final String DIRECTORY_NAME = "Directory";
    public static final String ENVIRONMENT_NAME = "Environment";
    public static final String EXIT_CODE_NAME = "Exit Code";
    public static final String OPEN_TYPE_NAME = "Process created";
    public static final String CLOSE_TYPE_NAME = "Process ended";
    // Guards exitChecker, its watchedProcesses set and pendingProcesses; onProcessStarted,
    // endProcess and the poller thread all synchronize on it.
    private final Object lock = new Object() {
    };
    // Created on the first start while tracking live and then reused; as a daemon whose loop has
    // no exit, it runs until the JVM exits.
    private ProcessExitChecker exitChecker;
    // Used only when not tracking live; the value is a presence marker, and a non-null result from
    // remove tells endProcess that this call is the one that reports the exit.
    private SynchronizedIdentityMap pendingProcesses = new SynchronizedIdentityMap();
    // One state per thread, so a begin/end pair on one thread never sees a payload stored by
    // another thread.
    private ThreadLocal<ProbeThreadState> threadStates = ThreadSupportProvider.getSupport().createThreadLocal(() -> {
        return new ProbeThreadState(this);
    });

    // Holds the payload from a begin call until the matching end or abort; the inherited
    // threadManager is what recordPayload and attach receive.
    private static class ProbeThreadState extends AbstractProbe.ThreadManagerHolder {
        BasePayloadInfo payloadInfo;

        private ProbeThreadState(AbstractProbe probe) {
            super(probe);
        }
    }

    public ProcessProbe() {
        super(true);
    }

    private ProbeThreadState currentState() {
        return this.threadStates.get();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The two start overloads capture arguments 0 to 2 (command array, environment map,
        // directory), which match the parameters of onProcessStarted; both byte-array read
        // overloads share the readBytesIo callback.
        return new InterceptionDefinition[]{new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 70656L).callback("processGetIn"), new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 70656L).callback("processGetIn"), new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 70656L).callback("processGetOut"), new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 70656L).callback("processGetIn"), new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 70656L).callback("processGetIn"), new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 70656L).callback("processGetOut"), new InterceptionDefinition(UNIX_PROCESS_CLASS, "waitForProcessExit", "(I)I", 70656L).callback("wait"), new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "()I", 70656L).callback("wait"), new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "()I", 70656L).callback("wait"), new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "(JLjava/util/concurrent/TimeUnit;)Z", 70656L).callback("waitTime"), new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "(JLjava/util/concurrent/TimeUnit;)Z", 70656L).callback("waitTime"), new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;", 5120L).callback("start").captureArguments(new int[]{0, 1, 2}), new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;", 5120L).callback("start").captureArguments(new int[]{0, 1, 2}), new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "()I", 34359803904L).callback("readIo"), new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([B)I", 34359803904L).callback("readBytesIo"), new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([BII)I", 34359803904L).callback("readBytesIo")};
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData data = ProbeMetaData.create("Processes").events(true).payload(true).telemetry(true).controlObjectView(true);
        data.openTypeName(OPEN_TYPE_NAME).closeTypeName(CLOSE_TYPE_NAME);
        data.customTypeNames("Read", "Write");
        data.customColors(-16727040, -16776996);
        data.getEventMetaData().setMode(EventType.THROUGHPUT);
        // The order of these four columns fixes their indexes: onProcessStarted fills them with
        // parameters, directory, environment and "N/A", and reportProcessExit later overwrites
        // index 3 with the exit code.
        data.addAdditionalControlObjectData(PARAMETERS_NAME, ProbeDataType.STRING, true);
        data.addAdditionalControlObjectData(DIRECTORY_NAME, ProbeDataType.STRING, true);
        data.addAdditionalControlObjectData(ENVIRONMENT_NAME, ProbeDataType.STRING, true);
        data.addAdditionalControlObjectData(EXIT_CODE_NAME, ProbeDataType.STRING, true);
        // Single-element arrays select event type 1 for writes and 0 for reads, matching the order
        // of the custom type names above; count, throughput and sum telemetries share the same
        // arrays, so they aggregate the same events.
        int[] writeIndex = {1};
        int[] readIndex = {0};
        data.startTelemetryGroup(LIVE_PROCESSES_GROUP);
        data.addOpenControlObjectTelemetry(RECORDED_LIVE_PROCESSES, "lp");
        data.startTelemetryGroup(PROCESS_STREAM_OPERATIONS_GROUP);
        data.addCountTelemetry("Write Operations", writeIndex, "wo", false);
        data.addCountTelemetry("Read Operations", readIndex, "ro", false);
        data.startTelemetryGroup("Process Stream Write Throughput", false, true);
        data.addThroughputTelemetry("Write Throughput", writeIndex, "wt", false, true);
        data.startTelemetryGroup("Process Stream Read Throughput", false, true);
        data.addThroughputTelemetry("Read Throughput", readIndex, "rt", false, true);
        data.addSumGroup("Read", readIndex);
        data.addSumGroup("Write", writeIndex);
        return data;
    }

    public void onProcessStarted(Process process, String[] command, Map environment, String directory) {
        // A null or empty command records nothing and registers nothing, so no exit is ever
        // reported for such a process.
        if (!this.contextImpl.isEnabled() || command == null || command.length <= 0) {
            return;
        }
        // The program becomes the control object name and the remaining arguments the parameters,
        // e.g. {"ls", "-l", "/tmp dir"} gives name "ls" and parameters -l "/tmp dir".
        String controlObjectName = command[0];
        String parameters = buildCommandLine(command);
        if (parameters != null) {
            // parameters is null only when buildCommandLine caught an exception.
            parameters = parameters.trim();
        }
        String environmentString = formatEnvironment(environment);
        // The lock makes the lazy creation of exitChecker happen once and serializes these set and
        // map updates with endProcess and the poller.
        synchronized (this.lock) {
            this.contextImpl.attach((ProbeThreadManager) null, this.contextImpl.recordNamedWithArgs(controlObjectName, process, -1, new Object[]{parameters, directory, environmentString, "N/A"}));
            if (isTrackingLive()) {
                if (this.exitChecker == null) {
                    this.exitChecker = new ProcessExitChecker();
                    this.exitChecker.start();
                }
                this.exitChecker.watchedProcesses.add(process);
            } else {
                // In this mode an exit is reported only when a wait callback reaches endProcess.
                this.pendingProcesses.put(process, Boolean.TRUE);
            }
        }
    }

    public void onProcessExit(int exitValue, Object process) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        endProcess(exitValue, process);
    }

    public void onProcessWaitReturn(boolean returnValue, Object process) {
        // A timed wait returning false means the process is still running; if exitValue still
        // throws, the exception is ignored and the process stays registered.
        if (!returnValue || !this.contextImpl.isEnabled() || !(process instanceof Process)) {
            return;
        }
        try {
            int exitValue = ((Process) process).exitValue();
            endProcess(exitValue, process);
        } catch (IllegalThreadStateException e) {
        }
    }

    private void endProcess(int exitValue, Object process) {
        synchronized (this.lock) {
            if (isTrackingLive()) {
                // Reporting depends on the removal succeeding, so a process already reported by
                // the poller or by an earlier wait is not reported again.
                if (this.exitChecker != null && this.exitChecker.watchedProcesses.remove(process)) {
                    reportProcessExit(process, exitValue, this.contextImpl, false);
                }
            } else if (this.pendingProcesses.remove(process) != null) {
                reportProcessExit(process, exitValue, this.contextImpl, false);
            }
        }
    }

    // when true, process exits are detected by polling in a background thread
    private boolean isTrackingLive() {
        return IS_WINDOWS || HOOK_ENABLED;
    }

    public void onInputStreamGet(InputStream stream, Object process) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        // The linked object is the unwrapped stream, the one the read interceptions see; if
        // unwrapping fails it is null.
        InputStream stream2 = unwrapInputStream(stream);
        this.contextImpl.linkObject(stream2, process, true, false);
    }

    public void onOutputStreamGet(OutputStream stream, Object process) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        // Only a FileOutputStream, direct or inside a BufferedOutputStream, survives unwrapping;
        // any other stream becomes null.
        FileOutputStream stream2 = unwrapFileOutputStream(stream);
        this.contextImpl.linkObject(stream2, process, true, false);
    }

    private void finishIo(Object stream, int typeFlag, int count) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        ProbeThreadState state = currentState();
        BasePayloadInfo payloadInfo = state.payloadInfo;
        if (payloadInfo == null) {
            return;
        }
        // The payload is cleared before the count check, so a dropped operation cannot leak its
        // timing into the next begin/end pair on this thread.
        state.payloadInfo = null;
        // A zero or negative count records nothing, for example a read that hit end of stream.
        if (count <= 0) {
            return;
        }
        this.contextImpl.recordPayload(state.threadManager, payloadInfo.calculateTime(this.contextImpl));
        PayloadProbeEvent event = this.contextImpl.recordInfoEvent(payloadInfo, typeFlag, stream);
        // No count is added when the event has no structure or its structure already has an end
        // time.
        if (event.getStructure() == null || event.getStructure().hasEndTime()) {
            return;
        }
        event.withCount(count);
        this.contextImpl.attach(state.threadManager, event);
    }

    private void beginIo(Object stream, int typeFlag) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        // stateValue yields null for streams never linked to a process, so I/O on unrelated
        // streams is not timed at all.
        Object payload = this.contextImpl.stateValue(stream, typeFlag, false);
        if (payload == null) {
            return;
        }
        ProbeThreadState state = currentState();
        state.payloadInfo = new ProcessPayloadInfo(payload);
        // Start time and id are taken here so that calculateTime in finishIo measures the interval
        // up to the end call.
        ProbeHandler.fillTimingAndId(this.contextImpl, state.payloadInfo);
    }

    private void clearPending() {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        currentState().payloadInfo = null;
    }

    public void beginRead(Object stream) {
        beginIo(stream, 1);
    }

    public void endRead(Object stream) {
        // Each single-value read counts as one operation.
        finishIo(stream, 1, 1);
    }

    public void abortRead() {
        clearPending();
    }

    public void beginWrite(Object stream) {
        beginIo(stream, 1);
    }

    public void endWriteCount(Object stream, int bytes) {
        finishIo(stream, 1, bytes);
    }

    public void abortWrite() {
        clearPending();
    }

    public void beginWriteArray(Object stream) {
        beginIo(stream, 1);
    }

    public void endWriteBytes(Object stream, byte[] bytes) {
        // The count is the array length; a null or empty array gives 0, and finishIo then drops
        // the event.
        finishIo(stream, 1, bytes == null ? 0 : bytes.length);
    }

    public void abortWriteArray() {
        clearPending();
    }

    public void beginReadBytes(Object stream) {
        beginIo(stream, 0);
    }

    public void endReadBytes(int read, Object stream) {
        // A result of -1 (end of stream) maps to 0 and is dropped; any other result counts as one
        // operation.
        finishIo(stream, 0, read < 0 ? 0 : 1);
    }

    public void abortWriteBytes() {
        clearPending();
    }

    public void beginWriteBytes(Object stream) {
        beginIo(stream, 0);
    }

    public void endWriteBytesCount(int written, Object stream) {
        // A negative result is clamped to 0 and therefore dropped.
        finishIo(stream, 0, Math.max(written, 0));
    }

    public void abortReadBytes() {
        clearPending();
    }

    // Records a value event on the process's control object and fills in the exit code column.
    // When forceSet is true (from the poller thread), the thread and call tree ids are zeroed,
    // because the event is not raised on the application thread that waited.
    private void reportProcessExit(Object process, int exitCode, ProbeContext context, boolean forceSet) {
        PayloadProbeEvent event = context.recordValueEvent(process);
        if (event.getStructure() == null) {
            return;
        }
        if (forceSet) {
            event.setThreadId(0);
            event.setCallTreeId(0);
        }
        // Index 3 is the Exit Code column, replacing the "N/A" set at start; e.g. exit code 2 is
        // stored as "2".
        event.getStructure().setAdditionalDataAt(3, String.valueOf(exitCode), this.metaData);
        context.attach((ProbeThreadManager) null, event);
    }

    // For a BufferedOutputStream, walks up from the runtime class's superclass to
    // FilterOutputStream and reads its protected out field reflectively. A wrapped stream that is
    // not a FileOutputStream fails the cast, which is caught and gives null.
    static FileOutputStream unwrapFileOutputStream(OutputStream stream) {
        try {
            if (stream instanceof BufferedOutputStream) {
                try {
                    Class<?> bufferedClass = stream.getClass().getSuperclass();
                    // The loop terminates because every BufferedOutputStream has
                    // FilterOutputStream as an ancestor; for a plain BufferedOutputStream the
                    // first superclass already matches.
                    while (!bufferedClass.equals(FilterOutputStream.class)) {
                        bufferedClass = bufferedClass.getSuperclass();
                    }
                    Field outField = bufferedClass.getDeclaredField("out");
                    ReflectionHelper.setAccessible(outField, true);
                    return (FileOutputStream) outField.get(stream);
                } catch (Throwable th) {
                    return null;
                }
            }
            if (stream instanceof FileOutputStream) {
                return (FileOutputStream) stream;
            }
            return null;
        } catch (Throwable th2) {
            return null;
        }
    }

    // Unwraps a BufferedInputStream through FilterInputStream's in field, then accepts only a
    // FileInputStream or the JDK's java.lang.ProcessInputStream; null or any other stream gives
    // null.
    static InputStream unwrapInputStream(InputStream stream) {
        try {
            if (stream instanceof BufferedInputStream) {
                try {
                    Class<?> bufferedClass = stream.getClass().getSuperclass();
                    while (!bufferedClass.equals(FilterInputStream.class)) {
                        bufferedClass = bufferedClass.getSuperclass();
                    }
                    Field inField = bufferedClass.getDeclaredField("in");
                    ReflectionHelper.setAccessible(inField, true);
                    return (InputStream) inField.get(stream);
                } catch (Throwable th) {
                    return null;
                }
            }
            if (stream instanceof FileInputStream) {
                return stream;
            }
            if (stream == null || !"java.lang.ProcessInputStream".equals(stream.getClass().getName())) {
                return null;
            }
            return stream;
        } catch (Throwable th2) {
            return null;
        }
    }

    // Joins arguments from index 1 onward with single spaces and quotes any argument that contains
    // a space or tab. A quoted argument ending in a backslash gets a second one, e.g. C:\dir\
    // becomes "C:\dir\\". An argument already wrapped in quotes is kept as is, while one that
    // starts with a quote but doesn't end with one adds nothing beyond its separator. An empty
    // argument throws at charAt and the result is null.
    private static String buildCommandLine(String[] commandLine) {
        try {
            StringBuilder buffer = new StringBuilder(80);
            for (int i = 1; i < commandLine.length; i++) {
                if (i > 1) {
                    buffer.append(' ');
                }
                String arg = commandLine[i];
                if (arg.indexOf(32) < 0 && arg.indexOf(9) < 0) {
                    buffer.append(arg);
                } else if (arg.charAt(0) != '\"') {
                    buffer.append('\"');
                    buffer.append(arg);
                    if (arg.endsWith("\\")) {
                        buffer.append("\\");
                    }
                    buffer.append('\"');
                } else if (arg.endsWith("\"")) {
                    buffer.append(arg);
                }
            }
            return buffer.toString();
        } catch (Throwable th) {
            return null;
        }
    }

    // Produces one KEY=VALUE line per entry, each ending in a newline; e.g. {PATH=/bin} gives
    // "PATH=/bin\n". A null map gives an empty string, and any exception during iteration gives
    // null.
    private static String formatEnvironment(Map environment) {
        try {
            if (environment == null) {
                return "";
            }
            StringBuilder buffer = new StringBuilder();
            for (Map.Entry entry : (Set<Map.Entry>) environment.entrySet()) {
                buffer.append(entry.getKey());
                buffer.append('=');
                buffer.append(entry.getValue());
                buffer.append('\n');
            }
            return buffer.toString();
        } catch (Throwable th) {
            return null;
        }
    }

    private static class ProcessPayloadInfo extends BasePayloadInfo {
        private ProcessPayloadInfo(Object controlObject) {
            super(controlObject);
        }

        @Override
        public int getType() {
            // Type code this payload reports to the recording context.
            return -12;
        }
    }

    // Polls watched processes for exit while holding the probe's lock, so its set is only touched
    // under the same lock used by onProcessStarted and endProcess.
    private class ProcessExitChecker extends Thread {
        private Set<Process> watchedProcesses;

        private ProcessExitChecker() {
            super("_zendeno_process_exit_checker");
            this.watchedProcesses = new HashSet();
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Polls once per second, so an exit is reported up to about a second late; an
                    // interruption is only printed and the loop continues.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (ProcessProbe.this.lock) {
                    // While recording is disabled the set is cleared, so processes started earlier
                    // are dropped and their exits are never reported.
                    if (ProcessProbe.this.contextImpl.isEnabled()) {
                        Iterator<Process> iterator = this.watchedProcesses.iterator();
                        while (iterator.hasNext()) {
                            Process process = iterator.next();
                            try {
                                // exitValue throws while the process is still running; the catch
                                // keeps the process in the set for the next pass, and it is
                                // removed only after a successful report.
                                ProcessProbe.this.reportProcessExit(process, process.exitValue(), ProcessProbe.this.contextImpl, true);
                                iterator.remove();
                            } catch (Throwable th) {
                            }
                        }
                    } else {
                        this.watchedProcesses.clear();
                    }
                }
            }
        }
    }
}
