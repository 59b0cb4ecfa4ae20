/*
 * Tracks child processes as control objects: their creation, their exit code, and the reads and
 * writes on their streams. When start exits, an open event keyed by the returned Process records
 * the command, working directory and environment, with a placeholder exit code. The stream getters
 * pass the unwrapped stream together with the process to aliasState. The read and write handlers
 * record only when getOpenEventDescriptor finds an open descriptor for the stream they run on,
 * carrying a payload and byte count from enter to exit in per-thread state. waitFor closes the
 * control object with the exit code, and on Windows a daemon thread polls registered processes
 * every second and closes those that have exited.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ControlObjectEvent;
import com.zendeno.agent.probe.events.EventCategory;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class O extends BaseProbe {
    /**
     * These two values are indexes into customTypeNames {"Read", "Write"} and customColors, and
     * they match the literal 0 and 1 passed to createCustomEvent for reads and writes.
     */
    private static final int READ_STATE = 0;
    private static final int WRITE_STATE = 1;

    /**
     * Internal, slash-separated class names used as interception targets, because the process
     * implementation class differs between platforms.
     */
    static final String processImplClass = "java/lang/ProcessImpl";
    static final String unixProcessClass = "java/lang/UNIXProcess";
    static final String processInputStreamClass = "java/lang/ProcessInputStream";

    private static final String startMethod = "start";
    private static final String waitForMethod = "waitFor";
    static final String getInputStreamMethod = "getInputStream";
    static final String getErrorStreamMethod = "getErrorStream";
    static final String getOutputStreamMethod = "getOutputStream";

    private static final String intReturnDescriptor = "()I";

    /**
     * Holds the argument array of start on the current thread from enter to exit, since the exit
     * hook receives only the return value; the exception exit sets it back to null.
     */
    private ThreadLocal startArgsLocal = new OClosure(this);

    /**
     * Per-thread payload and byte count handed from a stream operation's enter to its exit; both
     * exit hooks reset it.
     */
    private ThreadLocal streamStateLocal = new OClosure2(this);

    /**
     * Both start overloads, with and without the Redirect array, have the command array,
     * environment Map and directory String at args 0 to 2, which the start branch of
     * interceptionExit reads by position.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return (new InterceptionMethod[] {
                new InterceptionMethod(processImplClass, getInputStreamMethod, "()Ljava/io/InputStream;"),
                new InterceptionMethod(processImplClass, getErrorStreamMethod, "()Ljava/io/InputStream;"),
                new InterceptionMethod(processImplClass, getOutputStreamMethod, "()Ljava/io/OutputStream;"),

                new InterceptionMethod(unixProcessClass, getInputStreamMethod, "()Ljava/io/InputStream;"),
                new InterceptionMethod(unixProcessClass, getErrorStreamMethod, "()Ljava/io/InputStream;"),
                new InterceptionMethod(unixProcessClass, getOutputStreamMethod, "()Ljava/io/OutputStream;"),
                new InterceptionMethod(unixProcessClass, "waitForProcessExit", "(I)I"),
                new InterceptionMethod(processImplClass, waitForMethod, intReturnDescriptor),
                new InterceptionMethod(unixProcessClass, waitForMethod, intReturnDescriptor),

                new InterceptionMethod(processImplClass, startMethod, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;"),

                new InterceptionMethod(processImplClass, startMethod, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;"),

                new InterceptionMethod(processInputStreamClass, "read", "()I"),
                new InterceptionMethod(processInputStreamClass, "read", "([B)I"),
                new InterceptionMethod(processInputStreamClass, "read", "([BII)I")
                });
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Processes").
                events(true).payload(true).telemetry(true).controlObjectView(true);

        // Opening and closing a control object show as Process created and Process ended. Stream
        // operations are custom events of the two custom types.
        metaData.openTypeName("Process created").closeTypeName("Process ended");
        metaData.customTypeNames(new String[] { "Read", "Write" });
        metaData.customColors(new int[] { COLOR_GREEN, COLOR_BLUE });
        metaData.eventType(EventCategory.CONTROL_OBJECT);

        // The order of these columns is the order of the value array given to
        // createOpenEventWithDescriptors: parameters, directory, environment, then exit code at
        // index 3, which finishWaitFor later overwrites.
        metaData.addAdditionalControlObjectData("Parameters", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Directory", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Environment", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Exit Code", DataType.STRING, true);

        // Each telemetry and sum group is limited to one custom type, so the read and write counts
        // and throughput are kept apart.
        int[] writeIntArray = new int[] { WRITE_STATE };
        int[] readIntArray = new int[] { READ_STATE };

        metaData.startTelemetryGroup("Live Processes");
        metaData.addOpenControlObjectTelemetry("Recorded Live Processes");
        metaData.startTelemetryGroup("Process Stream Operations");
        metaData.addCountTelemetry("Write Operations", writeIntArray);
        metaData.addCountTelemetry("Read Operations", readIntArray);
        metaData.startTelemetryGroup("Process Stream Throughput");
        metaData.addThroughputTelemetry("Write Throughput", writeIntArray);
        metaData.addThroughputTelemetry("Read Throughput", readIntArray);

        metaData.addSumGroup("read", readIntArray);
        metaData.addSumGroup("write", writeIntArray);

        return metaData;
    }

    /**
     * Payload for one stream operation. It is built from the process's open descriptor, so its
     * time is tied to that process.
     */
    private static class ProcessStreamPayload extends BasePayloadInfo {
        private ProcessStreamPayload(Descriptor descriptor) {
            super(descriptor);
        }

        public int getType() {
            return -12;
        }
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Object[] args) {
        if (!interceptorContext.isRecording())
            return;

        ProbeInterceptorContext probeInterceptorContext = (ProbeInterceptorContext)interceptorContext;

        // A single-byte write counts as 1 byte. writeBytes takes its count from args[0].
        if (methodName.equals("write")) {
            ProbeState state = (ProbeState)streamStateLocal.get();
            // A null descriptor means the stream has no open process object to attach to, so the
            // payload is cleared and the exit records nothing.
            Descriptor descriptor = probeInterceptorContext.getOpenEventDescriptor(caller, 1, false);
            if (descriptor != null) {
                state.payload = new ProcessStreamPayload(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.payload, true);
                state.count = 1;
            } else {
                state.payload = null;
            }
        } else if (methodName.equals("writeBytes")) {
            ProbeState state = (ProbeState)streamStateLocal.get();
            Descriptor descriptor = probeInterceptorContext.getOpenEventDescriptor(caller, 1, false);
            if (descriptor != null) {
                state.payload = new ProcessStreamPayload(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.payload, true);
                state.count = ((Integer)args[0]).intValue();
            } else {
                state.payload = null;
            }
        } else if (methodName.startsWith("read")) {
            ProbeState state = (ProbeState)streamStateLocal.get();
            Descriptor descriptor = probeInterceptorContext.getOpenEventDescriptor(caller, 0, false);
            if (descriptor != null) {
                state.payload = new ProcessStreamPayload(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.payload, true);
                // A read's byte count is known only from its return value, so it starts at 0 and
                // is computed at exit.
                state.count = 0;
            } else {
                state.payload = null;
            }
        } else if (methodName.equals("start")) {
            // The args array is only stored here; the exit hook reads it once the Process exists.
            startArgsLocal.set(args);
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Object returnValue) {
        if (!interceptorContext.isRecording())
            return;

        ProbeInterceptorContext probeInterceptorContext = (ProbeInterceptorContext)interceptorContext;

        // isWrite covers both write and writeBytes.
        boolean isWrite = methodName.startsWith("write");

        if (isWrite || methodName.startsWith("read")) {
            ProbeState state = (ProbeState)streamStateLocal.get();
            BasePayloadInfo payloadInfo = state.payload;
            int count = state.count;
            // The state is cleared before it is used, so a later exit on the same thread cannot
            // pick up this payload a second time.
            state.payload = null;
            state.count = 0;

            if (payloadInfo != null) {
                probeInterceptorContext.addPayloadInfo(payloadInfo.calculateTime());
                if (isWrite) {
                    BaseProbeEvent event = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 1, caller);
                    event.setThroughput(count);
                    probeInterceptorContext.addEvent(event);
                } else {
                    BaseProbeEvent event;

                    // read() returns one byte's value or -1 at end of stream, so it counts as 1
                    // byte or 0. The array forms return a count, where -1 becomes 0. Example: a
                    // return of 65 from read() counts 1, and a bulk read returning 512 counts 512.
                    if (methodDesc.equals("()I")) {
                        event = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 0, caller);
                        event.setThroughput(((Number)returnValue).intValue() < 0 ? 0 : 1);
                        probeInterceptorContext.addEvent(event);
                    } else {
                        event = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 0, caller);
                        int returnCount = ((Number)returnValue).intValue();
                        event.setThroughput((returnCount < 0) ? 0 : returnCount);
                        probeInterceptorContext.addEvent(event);
                    }
                }
            }
        } else if (methodName.equals("start")) {
            Object[] args = (Object[])startArgsLocal.get();
            // This needs the stored args and a non-empty command array. Element 0 is the
            // executable and the rest become the parameters. Example: {"cmd", "/c", "dir x"} gives
            // executable cmd and parameters /c "dir x".
            if ((args != null) && (((String[])(String[])args[0]).length > 0)) {
                String exe = ((String[])(String[])args[0])[0];
                String parameters = formatCommandLine((String[])(String[])args[0]).trim();
                String environment = formatEnvironment((Map)args[1]);
                String workingDirectory = (String)args[2];

                // The returned Process is the state key, which the waitFor close and the poller
                // thread later look up. N/A fills the exit code column until the process is seen
                // to end.
                probeInterceptorContext.addEvent(probeInterceptorContext.createOpenEventWithDescriptors(exe, returnValue, -1, new Object[] { parameters, workingDirectory, environment, "N/A" }));
                // registerProcess does nothing off Windows, so there only waitFor closes the
                // object.
                _B.registerProcess((Process)returnValue, probeInterceptorContext);
            }
        } else if (methodName.startsWith("waitFor")) {
			// The Integer return value is unboxed to int. The process is then removed from the
			// poller set, so the poller stops checking a process whose exit is already recorded.
			finishWaitFor(caller, (Integer) returnValue, probeInterceptorContext, false);

            _B.removeProcess(caller);
        } else if (methodName.equals("getOutputStream")) {
            // getOutputStream is tested before the general get branch, which then handles
            // getInputStream and getErrorStream with input unwrapping.
            probeInterceptorContext.aliasState(unwrapFileOutput((OutputStream)returnValue), caller);
        } else if (methodName.startsWith("get")) {
            probeInterceptorContext.aliasState(unwrapFileInput((InputStream)returnValue), caller);
        }
    }

    /**
     * The close event is added only when the state for the caller has a control object. With
     * generateEvent true, which the poller thread passes, the call tree id and thread id are set
     * to 0 because the event does not come from an application call. Index 3 is the Exit Code
     * column.
     */
    private static void finishWaitFor(Object caller, int exitValue, ProbeInterceptorContext probeInterceptorContext, boolean generateEvent) {
	    ControlObjectEvent event = (ControlObjectEvent)probeInterceptorContext.createCloseEventForState(caller);
	    if (event.getControlObject() != null) {
		    if (generateEvent) {
			    event.setCallTreeId(0);
			    event.setThreadId(0L);
		    }
		    event.getControlObject().setValue(3, String.valueOf(exitValue));
		    probeInterceptorContext.addEvent(event);
	    }
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Throwable t)
    {
        if (!interceptorContext.isRecording()) {
            return;
        }
        // A failed start drops its stored arguments. Any other failing method resets the stream
        // state, which also clears a read or write payload left from enter.
        if (methodName.equals("start")) {
            startArgsLocal.set(null);
        } else {
            ProbeState state = (ProbeState)streamStateLocal.get();
            state.payload = null;
            state.count = 0;
        }
    }

    /**
     * Lazily loaded class objects that mark where the superclass walk in the unwrap methods stops.
     */
    static Class filterOutputStreamClass;
    static Class filterInputStreamClass;

    /**
     * A BufferedOutputStream is unwrapped by walking up from the superclass of its runtime class
     * to FilterOutputStream and reading that class's out field by reflection. If the wrapped
     * stream is not a FileOutputStream, the cast fails and the result is null. A plain
     * FileOutputStream is returned as is, and anything else gives null.
     */
    static FileOutputStream unwrapFileOutput(OutputStream outputStream) {
        try {
            if ((outputStream instanceof BufferedOutputStream)) {
                try {
                    Class delegateClass;
                    Class clazz;
                    for (clazz = outputStream.getClass().getSuperclass(); !clazz.equals((delegateClass = filterOutputStreamClass) == null ? (filterOutputStreamClass = loadClassOrThrow("java.io.FilterOutputStream")) : delegateClass); clazz = clazz.getSuperclass());
                    Field field = clazz.getDeclaredField("out");
                    field.setAccessible(true);
                    return (FileOutputStream)field.get(outputStream);
                } catch (Throwable t) {
                    return null;
                }
            }

            if ((outputStream instanceof FileOutputStream)) {
                return (FileOutputStream)outputStream;
            }

            return null;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * This works like unwrapFileOutput but returns any InputStream found in the in field without a
     * cast. Apart from buffered streams it accepts FileInputStream, and ProcessInputStream matched
     * by class name; any other stream gives null.
     */
    static InputStream unwrapFileInput(InputStream inputStream) {
        try {
            if ((inputStream instanceof BufferedInputStream)) {
                try {
                    Class delegateClass;
                    Class clazz;
                    for (clazz = inputStream.getClass().getSuperclass(); !clazz.equals((delegateClass = filterInputStreamClass) == null ? (filterInputStreamClass = loadClassOrThrow("java.io.FilterInputStream")) : delegateClass); clazz = clazz.getSuperclass());
                    Field field = clazz.getDeclaredField("in");
                    field.setAccessible(true);
                    return (InputStream)field.get(inputStream);
                } catch (Throwable t) {
                    return null;
                }
            }

            if ((inputStream instanceof FileInputStream)) {
                return inputStream;
            }
            if ((inputStream != null) && ("java.lang.ProcessInputStream".equals(inputStream.getClass().getName())))
            {
                return inputStream;
            }

            return null;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Element 0 is left out because it is shown separately as the executable. Each argument is
     * preceded by a space, so the result starts with one, which the caller's trim() removes. An
     * argument with a space or tab that is not already quoted is wrapped in quotes. A trailing
     * backslash is doubled so it does not escape the closing quote: C:\a b\ becomes "C:\a b\\". A
     * null element throws, and that throw gives null.
     */
    private static String formatCommandLine(String[] cmdLine)
    {
        try {
            StringBuilder result = new StringBuilder(80);
            for (int i = 1; i < cmdLine.length; i++) {
                if ((i > 0)) {
                    result.append(' ');
                }
                String s = cmdLine[i];
                if ((s.indexOf(' ') >= 0) || (s.indexOf('\t') >= 0))
                {
                    if (s.charAt(0) != '"') {
                        result.append('"');
                        result.append(s);

                        if (s.endsWith("\\")) {
                            result.append("\\");
                        }
                        result.append('"');
                    } else if (s.endsWith("\"")) {
                        result.append(s);
                    }
                } else
                    result.append(s);
            }
            return result.toString();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * A null map gives an empty string. Otherwise each entry becomes key=value followed by a
     * newline, in the map's iteration order; for example A=1 and B=2 give "A=1\nB=2\n". Any
     * exception gives null.
     */
    private static String formatEnvironment(Map environment)
    {
        try {
            if (environment == null) {
                return "";
            }
            StringBuffer result = new StringBuffer();

			Set entrySet = environment.entrySet();
			for (Iterator i = entrySet.iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                result.append(entry.getKey());
                result.append('=');
                result.append(entry.getValue());
                result.append('\n');
            }
            return result.toString();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * The class object used as the shared lock for the poller set, both in the poller loop and in
     * registerProcess and removeProcess; it is loaded lazily through loadClassOrThrow.
     */
    static Class processExitCheckerClass;

    // Daemon thread that polls registered processes on Windows and records their exit
    private static class _B extends Thread
    {
        /**
         * Processes waiting for their exit to be seen; it is read and changed only while holding
         * the processExitCheckerClass lock.
         */
        private Set pendingProcesses = new HashSet();
        private ProbeInterceptorContext context;
        /**
         * Single poller thread, created by the first registerProcess call. It keeps the context
         * from that first call for every event it adds.
         */
        private static _B instance;

        private _B(ProbeInterceptorContext context) {
            super("_zendeno_process_exit_checker");
            this.context = context;
            setDaemon(true);
        }

        /**
         * Every second, while the probe is active, the loop asks each pending process for
         * exitValue. That call throws IllegalThreadStateException while the process is still
         * running, so that process stays in the set, and exited processes are closed and removed.
         * While the probe is inactive the set is emptied. The loop never ends; the thread is a
         * daemon, so it does not keep the JVM alive.
         */
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Class clazz;
                synchronized ((clazz = O.processExitCheckerClass) == null ? (O.processExitCheckerClass = loadClassOrThrow("com.zendeno.agent.probe.B.O$_B")) : clazz) {
                    if (this.context.isProbeActive()) {
                        Iterator it = this.pendingProcesses.iterator();
                        while (it.hasNext()) {
                            Process p = (Process)it.next();
                            try {
                                finishWaitFor(p, p.exitValue(), this.context, true);
                                it.remove();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    else {
                        this.pendingProcesses.clear();
                    }
                }
            }
        }

        /**
         * Before any process has been registered no thread exists and there is nothing to remove.
         */
        private static void removeProcess(Object process) {
            if (instance != null) {
                Class clazz;
                synchronized ((clazz = O.processExitCheckerClass) == null ? (O.processExitCheckerClass = loadClassOrThrow("com.zendeno.agent.probe.B.O$_B")) : clazz) {
                    instance.pendingProcesses.remove(process);
                }
            }
        }

        /**
         * Off Windows nothing is tracked. Creating and starting the thread under the lock means at
         * most one poller is started, even when several threads start processes at once.
         */
        private static void registerProcess(Process process, ProbeInterceptorContext context) {
            if (!AgentEnvironment.isWindows()) {
                return;
            }
            Class clazz;
            synchronized ((clazz = O.processExitCheckerClass) == null ? (O.processExitCheckerClass = loadClassOrThrow("com.zendeno.agent.probe.B.O$_B")) : clazz) {
                if (instance == null) {
                    instance = new _B(context);
                    instance.start();
                }
                instance.pendingProcesses.add(process);
            }
        }
    }

	/**
	 * The checked ClassNotFoundException becomes a NoClassDefFoundError, so the lookup can sit
	 * inside a synchronized expression or a loop condition with no try; in the unwrap methods the
	 * Throwable handlers catch it.
	 */
	static Class loadClassOrThrow(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
