/*
 * Records spawned processes as control objects. An exit hook on ProcessImpl.start opens one with
 * the command line, directory and environment. A hook calling recordByteCount, or on Windows a
 * polling thread, closes it with an exit code. Process stream getters are hooked to associate the
 * underlying stream with its process, and reads and writes on those streams become Read and Write
 * custom events. Hooks that call openEvent store a ProcessPayloadInfo in the thread-local
 * PendingPayload, and hooks that call recordStreamEvent or finishPendingEvent take it back out.
 * The polling set is shared with the checker thread and guarded by the lock field.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.custom.CustomInterceptor;
import com.zendeno.agent.probe.custom.CustomInterceptors;
import com.zendeno.agent.probe.custom.PendingPayload;
import com.zendeno.agent.probe.custom.ValueType;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

/**
 * The names readIo and readBytesIo are reused as tags on the ProcessInputStream.read interceptions
 * in getInterceptionMethods.
 */
@CustomInterceptors(interceptors={@CustomInterceptor(name="writeIo", returnType=ValueType.VOID), 
@CustomInterceptor(name="writeBytesIo", parameterType=ValueType.INT, returnType=ValueType.VOID), 
@CustomInterceptor(name="readIo", returnType=ValueType.INT), 
@CustomInterceptor(name="readBytesIo", returnType=ValueType.INT)})
public class ProcessProbe extends BaseInterceptorProbe {
  // These class names use the internal slash form, while unwrapInputStream compares the runtime
  // class name in dotted form.
  static final String PROCESS_IMPL_CLASS = "java/lang/ProcessImpl";
  static final String UNIX_PROCESS_CLASS = "java/lang/UNIXProcess";
  static final String PROCESS_INPUT_STREAM_CLASS = "java/lang/ProcessInputStream";

  private static final String START_METHOD = "start";
  private static final String WAIT_FOR_METHOD = "waitFor";
  static final String GET_INPUT_STREAM_METHOD = "getInputStream";
  static final String GET_ERROR_STREAM_METHOD = "getErrorStream";
  static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream";

  // The enter hooks pass 1 and the exit hooks pass 0 to openEvent and recordStreamEvent; these
  // values equal the positions of Write (1) and Read (0) in the custom type names.
  private static final int OPEN_EVENT = 1;
  private static final int CLOSE_EVENT = 0;

  // Monitor for the checker's process set and for creating the checker lazily; ProcessExitChecker
  // synchronizes on this same object through its probe reference.
  final Object lock = new ProbeOwner(this);
  // Created for the first tracked process on Windows and never replaced afterwards; it stays null
  // elsewhere, which makes forgetProcess do nothing.
  private ProcessExitChecker exitChecker;

  // Holds one PendingPayload per thread, so a payload stored by one hook is taken only by a later
  // hook on the same thread.
  private ThreadLocal probeState = new ProbeStateLocal(this);

  // Getters and waitFor are listed under both process class names, so whichever class is present
  // gets hooked; the two start signatures differ only by the Redirect array.
  public InterceptionMethod[] getInterceptionMethods() {
    // For start, exit parameter indices 0, 1 and 2 select the command array, environment map and
    // directory, the order in which recordProcessStart receives them after the returned Process.
    return new InterceptionMethod[] {
        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 5120).setTag("processGetIn"),
        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 5120).setTag("processGetIn"),
        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 5120).setTag("processGetOut"),

        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 5120).setTag("processGetIn"),
        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 5120).setTag("processGetIn"),
        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", 5120).setTag("processGetOut"),
        new InterceptionDefinition(UNIX_PROCESS_CLASS, "waitForProcessExit", "(I)I", 5120).setTag("wait"),

        new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "()I", 5120).setTag("wait"),
        new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "()I", 5120).setTag("wait"),

        new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;", 5120)
          .setTag("start").setExitParameterIndices(0, 1, 2),

        new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;", 5120)
                  .setTag("start").setExitParameterIndices(0, 1, 2),

        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "()I", 0).setTag("readIo"),
        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([B)I", 0).setTag("readBytesIo"),
        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([BII)I", 0).setTag("readBytesIo") };
  }

  @Override
  public ProbeMetaData getMetaData() {
    MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Processes")
        .events(true).payload(true).telemetry(true)
        .controlObjectView(true);

    metaData.openTypeName("Process created").closeTypeName("Process ended");
    
    // Custom type indices follow array order, Read 0 and Write 1, and each is paired with the
    // color at the same index.
    metaData.customTypeNames(new String[] { "Read", "Write" });
    metaData.customColors(new int[] { COLOR_GREEN, COLOR_BLUE });

    metaData.eventType(EventKind.CONTROL_OBJECT);

    // Additional data columns are indexed by insertion order: Parameters 0, Directory 1,
    // Environment 2, Exit Code 3. recordProcessStart fills all four as one array, and
    // recordTimedEvent overwrites index 3.
    metaData.addAdditionalControlObjectData("Parameters", DataType.STRING, true);
    metaData.addAdditionalControlObjectData("Directory", DataType.STRING, true);
    metaData.addAdditionalControlObjectData("Environment", DataType.STRING, true);
    metaData.addAdditionalControlObjectData("Exit Code", DataType.STRING, true);

    // These id arrays refer to the custom type indices above, so write telemetry and the write sum
    // group count type 1, and the read ones count type 0.
    int[] customTypeIdsWriteOperation = { 1 };
    int[] customTypeIdsReadOperation = { 0 };
        
    metaData.startTelemetryGroup("Live Processes");
    metaData.addOpenControlObjectTelemetry("Recorded Live Processes", "lp");

    metaData.startTelemetryGroup("Process Stream Operations");
    metaData.addCountTelemetry("Write Operations", customTypeIdsWriteOperation, "wo", false);
    metaData.addCountTelemetry("Read Operations", customTypeIdsReadOperation, "ro", false);

    metaData.startTelemetryGroup("Process Stream Throughput");
    metaData.addThroughputTelemetry("Write Throughput", customTypeIdsWriteOperation, "wt", false);
    metaData.addThroughputTelemetry("Read Throughput", customTypeIdsReadOperation, "rt", false);

    metaData.addSumGroup("read", customTypeIdsReadOperation);
    metaData.addSumGroup("write", customTypeIdsWriteOperation);

    return metaData;
  }

  // Opens a control object keyed on the returned Process and named by the first command element; a
  // null or empty command array records nothing. Example: for {"cmd", "/c", "dir x"}, the name is
  // cmd and the parameters are /c "dir x".
  public void recordProcessStart(Process process, Class cls, Object obj, String[] commandArgs, Map env, String dir) {
    if (contextImpl.isRecording() && commandArgs != null && commandArgs.length > 0) {
      String name = commandArgs[0];
      // trim drops the space that buildCommandLine puts before the first argument.
      String parameters = buildCommandLine(commandArgs).trim();
      String environment = buildEnvironmentString(env);

      // The four values line up with the additional data columns; Exit Code holds N/A until a
      // close event overwrites it.
      contextImpl.addEvent(contextImpl.createOpenEvent(name, process, -1, new Object[] { parameters, dir, environment, "N/A" }));

      // Only on Windows is the process handed to the polling thread; elsewhere its close depends
      // on a hook calling recordByteCount.
      trackProcess(process, contextImpl);
    }
  }

  // Closes the control object for obj and stores paramInt as its exit code, keeping the timing
  // (shouldReclaim false). It then removes obj from the polling set so the checker thread does not
  // record a second close.
  public void recordByteCount(int paramInt, Class cls, Object obj) {
    if (contextImpl.isRecording()) {
      recordTimedEvent(obj, paramInt, contextImpl, false);

      forgetProcess(obj);
    }
  }
  
  // obj is the process whose getter was intercepted; the stream is first unwrapped from a
  // BufferedInputStream, and null is associated when unwrapping fails.
  public void registerInputStream(InputStream paramInputStream, Class cls, Object obj) {
    if (contextImpl.isRecording()) {
      InputStream associatedInputStream = unwrapInputStream(paramInputStream);
      contextImpl.associateStream(associatedInputStream, obj);
    }
  } 

  public void registerOutputStream(OutputStream paramOutputStream, Class cls, Object obj) {
    if (contextImpl.isRecording()) {
      // Only a FileOutputStream survives unwrapping, either bare or held directly by a
      // BufferedOutputStream; any other stream yields null.
      FileOutputStream associatedOutputStream = unwrapFileOutputStream(paramOutputStream);
      contextImpl.associateStream(associatedOutputStream, obj);
    }
  } 

  // Emits one custom event from the payload that openEvent stored on this thread. The pending
  // payload is taken before count is checked, and its timing is added before the control object
  // check, so payload info is recorded even when the event is then dropped.
  private void recordStreamEvent(Object obj, int paramInt1, int count) {
    if (contextImpl.isRecording()) {
      PendingPayload pvt = (PendingPayload) probeState.get();
      BasePayloadInfo payloadInfo = pvt.takePayloadInfo();
      if (payloadInfo != null && count > 0) {
        contextImpl.addPayloadInfo(payloadInfo.calculateTime(contextImpl));

        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(payloadInfo, paramInt1, obj);

        // No event is produced for activity on a stream whose process has no control object, or
        // whose control object is already closed.
        if (event.getControlObject() != null && !event.getControlObject().isClosed()) {
          event.setCount(count);
          contextImpl.addEvent(event);
        }

      }
    }
  }

  // Looks up the descriptor for obj and stores it as this thread's pending payload, with timing
  // and id filled, for the next recordStreamEvent. A null descriptor leaves any earlier pending
  // value in place.
  private void openEvent(Object obj, int paramInt) {
    if (contextImpl.isRecording()) {
      Object descriptor = contextImpl.getOpenEventDescriptor(obj, paramInt, false);
      if (descriptor != null) {
        PendingPayload pvt = (PendingPayload) probeState.get();
        pvt.payloadInfo = new ProcessPayloadInfo(descriptor);
        ProbeHandler.fillTimingAndId(contextImpl, pvt.payloadInfo);
      }
    }
  }

  // Discards this thread's pending payload after a failed call so it is not paired with a later,
  // unrelated stream event.
  private void finishPendingEvent() {
    if (contextImpl.isRecording()) {
      PendingPayload pvt = (PendingPayload) probeState.get();
      pvt.takePayloadInfo();
    }
  }

  /*
   * Methods below are required for the interceptor definitions that have
   * been specified in this probe.
   */

  public void enter(Class cls, Object obj) {
    openEvent(obj, OPEN_EVENT);
  }

  // Counts one operation of the OPEN_EVENT type per call.
  public void enterStream(Class cls, Object obj) {
    recordStreamEvent(obj, OPEN_EVENT, 1);
  }

  public void finishOnError(Throwable throwable, Class cls, Object obj) {
    finishPendingEvent();
  }

  public void enterNoCount(Class cls, Object obj) {
    openEvent(obj, OPEN_EVENT);
  }

  // count comes from the intercepted call's int argument; 0 or less produces no event.
  public void enterWithCount(Class cls, Object obj, int count) {
    recordStreamEvent(obj, OPEN_EVENT, count);
  }

  public void finishOnErrorWithCount(Throwable throwable, Class cls, Object obj, int ret) {
    finishPendingEvent();
  }

  public void exit(Class cls, Object obj) {
    openEvent(obj, CLOSE_EVENT);
  }

  public void exitWithResult(int result, Class cls, Object obj) {
    // A negative result, such as -1 at end of stream, maps to 0 so no event is emitted; any other
    // result counts as one operation.
    recordStreamEvent(obj, CLOSE_EVENT, result < 0 ? 0 : 1);
  }

  public void exitOnError(Throwable throwable, Class cls, Object obj) {
    finishPendingEvent();
  }

  public void exitVoid(Class cls, Object obj) {
    openEvent(obj, CLOSE_EVENT);
  }

  public void exitWithCount(int count, Class cls, Object obj) {
    // Negative counts become 0 and emit nothing; a read returning 512 records an event with count
    // 512.
    recordStreamEvent(obj, CLOSE_EVENT, count < 0 ? 0 : count);
  }

  public void exitOnErrorVoid(Throwable throwable, Class cls, Object obj) {
    finishPendingEvent();
  }

  // Called from recordByteCount with shouldReclaim false, and from the checker thread under lock
  // with true. When createCloseEvent finds no control object for process, nothing is added.
  void recordTimedEvent(Object process, int exitValue, InterceptorContextImpl impl, boolean shouldReclaim) {
    ProbeEvent eventDescriptor = (ProbeEvent) impl.createCloseEvent(process);
    if (eventDescriptor.getControlObject() != null) {
      // an exit found by the polling thread has no intercepted call, so the timing values are cleared
      if (shouldReclaim) {
        eventDescriptor.setThreadId(0);
        eventDescriptor.setDuration(0L);
      }

      // additional control object data index 3 is the exit code
      eventDescriptor.getControlObject().setAdditionalData(3, String.valueOf(exitValue), metaData);
      impl.addEvent(eventDescriptor);
    }
  }

  /**
   * Attempts to retrieve the output stream wrapped by a BufferedOutputStream through reflection.
   *
   * @return the FileOutputStream underneath, or <code>null</code> if there was an error
   */
  static FileOutputStream unwrapFileOutputStream(OutputStream obj) {
    try {
      // An unbuffered stream is returned only if it already is a FileOutputStream; a null argument
      // also yields null.
      if (!(obj instanceof BufferedOutputStream))
        return obj instanceof FileOutputStream ? (FileOutputStream) obj : null;

      try {
        // The walk starts at the superclass, so for a plain BufferedOutputStream it stops at once;
        // for any subclass it terminates because FilterOutputStream is in the chain.
        Class<?> clazz = obj.getClass().getSuperclass();

        // search for the superclass in which the 'out' field is declared
        while (!clazz.equals(FilterOutputStream.class)) {
          clazz = clazz.getSuperclass();
        }

        Field field = clazz.getDeclaredField("out");
        field.setAccessible(true);
        // A wrapped stream that is not a FileOutputStream fails the cast, and the catch returns
        // null.
        return (FileOutputStream) field.get(obj);
      } catch (Throwable e) {
        return null;
      }
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Attempts to retrieve the input stream wrapped within a stream of type
   * {@link java.io.BufferedInputStream} through reflection.
   *
   * @return the input stream underneath, or <code>null</code> if there was an error
   */
  static InputStream unwrapInputStream(InputStream obj) {
    try {
      // An unbuffered stream passes only if it is a FileInputStream or, compared by runtime class
      // name, a ProcessInputStream; anything else, including null, gives null.
      if (!(obj instanceof BufferedInputStream))
        return obj instanceof FileInputStream || (obj != null && "java.lang.ProcessInputStream".equals(obj.getClass().getName()))
            ? obj
            : null;
      try {
        Class<?> clazz = obj.getClass().getSuperclass();

        // search for the superclass in which the 'in' field
        // is declared.
        while (!clazz.equals(FilterInputStream.class)) {
          clazz = clazz.getSuperclass();
        }

        Field field = clazz.getDeclaredField("in");
        field.setAccessible(true);
        // Unlike the output variant, any InputStream found in the in field is returned.
        return (InputStream) field.get(obj);
      } catch (Throwable e) {
        return null;
      }
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Joins the command arguments after the first one into a single command line string. Arguments containing a space
   * or a tab are quoted unless they already start with a quote.
   *
   * @return an approximation of the command line
   */
  private static String buildCommandLine(String command[]) {
    try {
      StringBuilder builder = new StringBuilder(80);

      // Starts at index 1 because recordProcessStart uses the first element separately as the
      // name.
      for (int i = 1; i < command.length; ++i) {
        String arg = command[i];

        if (i > 0)
          builder.append(' ');

        // Arguments containing a space or tab are wrapped in quotes, so my file becomes "my file".
        if (arg.indexOf(' ') >= 0 || arg.indexOf('\t') >= 0) {
          if (arg.charAt(0) != '"') {
            builder.append('"');
            builder.append(arg);

            // A trailing backslash is doubled so it cannot escape the closing quote: a b\ becomes
            // "a b\\".
            if (arg.endsWith("\\"))
              builder.append("\\");

            builder.append('"');
          } else if (arg.endsWith("\"")) {
            builder.append(arg);
          }
        } else {
          builder.append(arg);
        }
      }

      return builder.toString();
    } catch (Throwable ignore) {
      // Any exception, such as a null argument, returns null instead of a partial line.
      return null;
    }
  }

  /**
   * Creates a string with all environment variables as key=value pairs separated by newlines.
   *
   * @return an environment description
   */
  private static String buildEnvironmentString(Map env) {
    try {
      // A null map gives an empty string. Otherwise each entry becomes key=value plus a newline in
      // the map's iteration order, so {A=1, B=2} can give A=1\nB=2\n.
      if (env == null)
        return "";

      StringBuilder result = new StringBuilder();
      for (Iterator i = env.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        result.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
      }

      return result.toString();
    } catch (Throwable ignore) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private void forgetProcess(Object obj) {
    // Does nothing when no checker was started, as on systems other than Windows.
    if (exitChecker != null) {
      synchronized (lock) {
        exitChecker.processes.remove(obj);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void trackProcess(Process process, InterceptorContextImpl impl) {
    // Polling with exitValue is done only on Windows; on other systems this returns without
    // starting the thread.
    if (!AgentEnvironment.isWindows())
      return;

    synchronized (lock) {
      // Creating and starting the checker under the lock keeps it to at most one thread per probe.
      if (exitChecker == null) {
        exitChecker = new ProcessExitChecker(this);
        exitChecker.start();
      }

      exitChecker.processes.add(process);
    }
  }

}
