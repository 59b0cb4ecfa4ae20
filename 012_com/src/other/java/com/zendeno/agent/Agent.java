/*
 * Loads a native library and connects the Java side of the agent to it. The static initializer
 * picks the library from an environment variable, registers interceptor methods with the native
 * side, and starts daemon threads for communication and trigger setup. init then plants hook
 * stream objects into static fields of an instrumentation class by reflection, so that
 * instrumented code calling write or writeObject on those fields ends up in InstrumentationCallee.
 * Interceptors are kept in two maps keyed both ways: built-in ones have fixed negative ids and
 * custom ones get counted positive ids. System.exit can be held back while the connection status
 * is connected and replayed afterwards by a waiter thread.
 */
package com.zendeno.agent;

import com.zendeno.agent.triggers.TriggerInitializer;
import com.zendeno.agent.triggers.TriggerInterceptorSet;
import com.zendeno.agent.triggers.actions.HprofDumper;
import com.zendeno.api.agent.interceptor.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;
import com.zendeno.api.agent.interceptor.InterceptorProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Agent implements Agent_Interface {
    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    private static final String COMM_WAITER_THREAD_NAME = "_zendeno_comm_waiter";
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

    /**
     * Static field names that init looks up on the instrumentation class; a missing one raises
     * NoSuchFieldException, which surfaces as the PrivilegedActionException handled in init.
     */
    private static final String FIELD_NAME_HOOK_INTERFACE = "zendenoHook";
    private static final String FIELD_NAME_HOOK_FILTER_INTERFACE = "zendenoHookFilter";
    private static final String FIELD_NAME_HOOK_EXIT_INTERFACE = "zendenoHookExit";
    private static final String FIELD_NAME_HOOK_EXIT_FILTER_INTERFACE = "zendenoHookExitFilter";
    private static final String FIELD_NAME_HOOK_NET_IO_INTERFACE = "zendenoHookNetIO";
    private static final String FIELD_NAME_HOOK_LINENUMBER_HINT = "lineNumberHintHook";
    private static final String FIELD_NAME_HOOK_ANNOTATION_ENTER = "zendenoAnnotationEnterHook";
    private static final String FIELD_NAME_HOOK_ANNOTATION_EXIT = "zendenoAnnotationExitHook";
    private static final String FIELD_NAME_HOOK_REGISTER_CLASS = "zendenoRegisterClassHook";

    /**
     * Compared by name string only, so getComponentType never needs these servlet or EJB types to
     * be loadable here.
     */
    private static final String CLASS_SERVLET = "javax.servlet.http.HttpServlet";
    private static final String INTERFACE_JSP = "javax.servlet.jsp.HttpJspPage";
    private static final String INTERFACE_EJB_LOCAL_OBJECT = "javax.ejb.EJBLocalObject";
    private static final String INTERFACE_EJB_OBJECT = "javax.ejb.EJBObject";
    private static final String INTERFACE_EJB_LOCAL_HOME = "javax.ejb.EJBLocalHome";
    private static final String INTERFACE_EJB_HOME = "javax.ejb.EJBHome";

    /**
     * Values returned by the native getConnectionStatus: CommWaiterThread polls while the status
     * is CONNECTED, and systemExitCheck lets an exit through once it is WAS_CONNECTED.
     */
    private static final int CONNECTION_STATUS_CONNECTED = 1;
    private static final int CONNECTION_STATUS_NEVER_CONNECTED = 2;
    private static final int CONNECTION_STATUS_WAS_CONNECTED = 3;

    private static final String ENVNAME_ZENDENO_JVMTI = "ZENDENO_JVMTI";
    private static final String INTERCEPTOR_PROPERTY_NAME = "zendeno.interceptorProvider";

    /**
     * Passing a null target means only the overridden write(int) does any work; it forwards the
     * value cast to short, which keeps the low 16 bits, so 65537 arrives as 1.
     */
    public static class LineNumberHintStream extends DataOutputStream {
        public LineNumberHintStream() {
            super((OutputStream)null);
        }

        public void write(int lineNumber) throws IOException {
            InstrumentationCallee.lineNumberHint((short)lineNumber);
        }
    }

    /**
     * The int written by instrumented code goes unchanged to InstrumentationCallee.netIOMethod as
     * a connection id.
     */
    public static class NetIOStream extends DataOutputStream {
        public NetIOStream() {
            super((OutputStream)null);
        }

        public void write(int connectionId) throws IOException {
            InstrumentationCallee.netIOMethod(connectionId);
        }
    }

    /**
     * The protected no-arg ObjectOutputStream constructor enables override mode, so writeObject is
     * routed to writeObjectOverride and no stream output takes place.
     */
    public static class AnnotationEnterStream extends ObjectOutputStream {
        public AnnotationEnterStream() throws IOException {
            super();
        }

        /**
         * The object must be an Object[] of at least six slots in the order Integer, String,
         * String, String, Object, Object[]; otherwise the cast throws ClassCastException back into
         * the instrumented caller.
         */
        public void writeObjectOverride(Object object) throws IOException {
            Object[] callArguments = (Object[])object;
            InstrumentationCallee.__zendeno_annotationEnterMethod((Integer)callArguments[0], (String)callArguments[1], (String)callArguments[2], (String)callArguments[3], callArguments[4], (Object[])callArguments[5]);
        }
    }

    public static class AnnotationExitStream extends ObjectOutputStream {
        public AnnotationExitStream() throws IOException {
            super();
        }

        /**
         * The order differs from the enter hook: here the Object comes first, then an Integer,
         * three Strings and a final Object.
         */
        public void writeObjectOverride(Object object) throws IOException {
            Object[] callArguments = (Object[])object;
            InstrumentationCallee.__zendeno_annotationExitMethod(callArguments[0], (Integer)callArguments[1], (String)callArguments[2], (String)callArguments[3], (String)callArguments[4], callArguments[5]);
        }
    }

    public static class ClassRegistrationStream extends ObjectOutputStream {
        public ClassRegistrationStream() throws IOException {
            super();
        }

        /**
         * The written object must be a Class, and it is passed through to class registration.
         */
        public void writeObjectOverride(Object clazz) throws IOException {
            InstrumentationCallee.__zendeno_registerClass((Class)clazz);
        }
    }

    public static class EnterCallStream extends DataOutputStream {
        public EnterCallStream() {
            super((OutputStream)null);
        }

        /**
         * The -1 passed with the method id is the same value the filter hook passes.
         */
        public void write(int methodId) throws IOException {
            InstrumentationCallee.enterMethod(methodId, (short)-1);
        }
    }

    public static class ExitCallStream extends DataOutputStream {
        public ExitCallStream() {
            super((OutputStream)null);
        }

        /**
         * Receives the packed value that testExitTimingCall builds, or whatever int the
         * instrumented code writes.
         */
        public void write(int value) throws IOException {
            InstrumentationCallee.exitMethod(value);
        }
    }

    public static class EnterFilterStream extends DataOutputStream {
        public EnterFilterStream() {
            super((OutputStream)null);
        }

        public void write(int methodId) throws IOException {
            InstrumentationCallee.enterFilteredMethod(methodId, (short)-1);
        }
    }

    public static class ExitFilterStream extends DataOutputStream {
        public ExitFilterStream() {
            super((OutputStream)null);
        }

        public void write(int value) throws IOException {
            InstrumentationCallee.exitFilteredMethod(value);
        }
    }

    /**
     * Polls the connection status while connected; when the status changes, it performs any
     * System.exit that systemExitCheck deferred.
     */
    private static class CommWaiterThread extends Thread {
        public CommWaiterThread() {
            setName(COMM_WAITER_THREAD_NAME);
        }

        /**
         * wait needs this object's monitor, hence synchronized; the 100 ms timeout bounds each
         * poll, and interrupts are swallowed so the loop keeps going.
         */
        public synchronized void waitBriefly() {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (getConnectionStatus() == CONNECTION_STATUS_CONNECTED) {
                waitBriefly();
            }
            // _exitCalled is only set by systemExitCheck, so without a deferred exit the thread
            // simply ends.
            if (_exitCalled) {
                doSystemExit();
            }
        }
    }

    /**
     * Runs a class's static main(String[]) on the thread it is given; executeMain wraps it in a
     * new thread named "main".
     */
    private static class MainMethodInvoker implements Runnable {
        private Class mainClass;
        private String[] mainArgs;

        public MainMethodInvoker(Class mainClass, String[] mainArgs) {
            this.mainClass = mainClass;
            this.mainArgs = mainArgs;
        }

        public void run() {
            final Class[] mainParamClasses = new Class[1];
            // The String[] class is loaded once through classForName and cached in the shared
            // static stringArrayClass.
            mainParamClasses[0] = stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass;
            Object[] argValues = new Object[1];
            argValues[0] = mainArgs;
            try {
                // getDeclaredMethod and setAccessible run under doPrivileged so they use this
                // code's permissions when a security manager is present; setAccessible allows a
                // main that is not public.
                Method m = (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Method m = mainClass.getDeclaredMethod("main", mainParamClasses);
                        m.setAccessible(true);
                        return m;
                    }
                });
                // The receiver is null because main is static, and argValues wraps the array so
                // that it arrives as the single String[] argument.
                m.invoke(null, argValues);
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside main arrive wrapped; only the cause's trace is printed
                // and the thread ends normally.
                e.getTargetException().printStackTrace();
            } catch (PrivilegedActionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static native int getConnectionStatus();

    private static native String getInstrumentationClassName();

    native static boolean isDynamicInstrumentation();

    native static boolean isVMCannotExit();

    native static void writeData(long time, byte[] buffer, int offset, int length);

    static public native int getSnapshotId(byte[] description, long time);

    native static void enterCommunication(Object collector, int port);

    private static synchronized native void agentMainThreadStarted();

    private static native String registerAnnotationMethods(String[][] interceptionMethodDescriptions, int interceptorId, int argCount, String technologyKey);

    native static void registerComponentType(String detectedClassName, int componentType);

    native static void registerDisplayName(String key, String displayName, int componentType);

    native static void addBookmark(String name);

    native static void setThreadName(Thread thread, String name);

    static public native int getConfig(String[] properties);

    static public native void setOverrideThreadStatus(int status);

    static public native void resetOverrideThreadStatus();

    /**
     * _exitCalled and _exitValue hold an exit deferred by systemExitCheck; _allowExit lets the
     * replayed exit in doSystemExit pass that check.
     */
    private static boolean _exitCalled = false;
    private static boolean _allowExit = false;
    private static int _exitValue = 0;

    private static boolean _isInitFromMainClass = false;
    private static boolean _isInitFromLauncher = false;

    /**
     * Created eagerly but started only by waitForDisconnect; a Thread can be started only once, so
     * a second start throws IllegalThreadStateException.
     */
    private static CommWaiterThread _connectionWaiter = new CommWaiterThread();

    /**
     * The two maps together give id-to-interceptor and interceptor-to-id lookups; raw HashMaps
     * hold Integer keys and values.
     */
    private static HashMap idToInterceptor = new HashMap();
    private static HashMap interceptorToId = new HashMap();
    /**
     * Starts at 1: 0 goes in the closing registration call, and -1 to -7 select built-in
     * interceptors in getInterceptor.
     */
    private static int nextInterceptorId = 1;

    private static Interceptor jdbcInterceptor = new JdbcInterceptor();
    private static Interceptor jmsInterceptor = new JmsInterceptor();
    private static Interceptor jndiInterceptor = new JndiInterceptor();
    private static Interceptor urlInterceptor = new UrlInterceptor();
    private static Interceptor classInterceptor = new ClassInterceptor();
    private static Interceptor threadInterceptor = new ThreadInterceptor();
    private static Interceptor triggerInterceptor = TriggerInterceptorSet.getInstance();

    /**
     * Set only by init under dynamic instrumentation; testTimingCall and testExitTimingCall write
     * through them.
     */
    private static EnterCallStream callAcceptor;
    private static ExitCallStream exitCallAcceptor;
    /**
     * Seeded from jvmtiUsed in the static block, so when JVMTI is in use executeMain never starts
     * its own main thread.
     */
    private static boolean newMainThreadCreated = false;

    /**
     * Tracks the CPU side separately so that setAllocRecording knows whether call-tree recording
     * must stay on.
     */
    private static boolean cpuRecording = false;

    private static boolean jvmtiUsed = false;

    /**
     * Read from the system property with a default of 10; only the value 0 makes init register the
     * MBean immediately.
     */
    static final int MBEAN_DELAY = Integer.getInteger("zendeno.mBeanDelay", 10).intValue();

    static {
        try {
            // new Boolean(String) is true only for "true" in any case, so an unset variable gives
            // false; any Throwable from reading the environment also leaves it false.
            jvmtiUsed = new Boolean((String)System.getenv(ENVNAME_ZENDENO_JVMTI)).booleanValue();
        } catch (Throwable e) {
        }
        newMainThreadCreated = jvmtiUsed;
        // Must load before any native method runs, including registerAnnotationMethods two lines
        // below.
        NativeLibraryLoader.load(jvmtiUsed ? "jprofilerti" : "zendeno", System.getProperty("java.library.path"));
        LockManager.prepare();
        registerAllAnnotationMethods();
        // Port 0 is passed here, while startOfflineListener passes an explicit port; the thread is
        // a daemon so it never keeps the VM alive.
        new Thread(COMM_THREAD_NAME) {
            {
                setDaemon(true);
            }

            public void run() {
                enterCommunication(AnnotationHandler.getJavaCollector(), 0);
            }
        }.start();
        // Prints a notice when the zendeno.monitoring property is not true and the VM reports
        // "mixed mode".
        if (!Boolean.getBoolean("zendeno.monitoring") && "mixed mode".equals(System.getProperty("java.vm.info"))) {
            System.err.println("ZendeNo> Hotspot compiler enabled");
        }
        new Thread("_zendeno_trigger_initializer") {
            {
                setDaemon(true);
            }

            public void run() {
                TriggerInitializer.initialize();
            }
        }.start();
    }

    /**
     * Compares version strings lexicographically: "1.4.2" is below "1.5", while "1.6.0" and "9"
     * are above it. Any failure, including a duplicate registration, is ignored.
     */
    static void registerMBean() {
        if (System.getProperty("java.version").compareTo("1.5") >= 0) {
            try {
                MBeanServer s = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=Controller");
                s.registerMBean(new com.zendeno.api.agent.mbean.Controller(), name);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    static boolean isJvmtiUsed() {
        return jvmtiUsed;
    }

    public static void startOfflineListener(int port) {
        (new OfflineListenerThread(COMM_THREAD_NAME, port)).start();
    }

    /**
     * Enabling allocation recording forces call-tree recording on; disabling it turns the call
     * tree off only if CPU recording is also off. For example, with CPU on and allocation switched
     * off, the call tree stays on and true is returned.
     */
    static boolean setAllocRecording(boolean enable) {
        InstrumentationCallee.setAllocRecording(enable);
        if (enable) {
            InstrumentationCallee.setCallTreeRecording(true);
        } else if (!cpuRecording) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }


    /**
     * Mirrors setAllocRecording: the call tree stays on while either kind of recording wants it,
     * and the returned value is the resulting call-tree state.
     */
    static boolean setCpuRecording(boolean enable) {
        cpuRecording = enable;
        if (enable) {
            InstrumentationCallee.setCallTreeRecording(true);
        } else if (!InstrumentationCallee.isAllocRecording()) {
            InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    /**
     * A relative name is resolved against the working directory; the absolute path is returned on
     * success and null when the dump fails.
     */
    static String triggerHprofDump(String fileName, boolean live) {
        File file = new File(fileName);
        String absoluteName = file.getAbsolutePath();
        return HprofDumper.dump(absoluteName, live, false) ? absoluteName : null;
    }

    /**
     * -1 to -7 map to the fixed built-in interceptors; any other value is looked up among custom
     * ids, and an unknown id yields null.
     */
    static Interceptor getInterceptor(int priority) {
        switch (priority) {
        case -1:
            return jdbcInterceptor;
        case -2:
            return jmsInterceptor;
        case -3:
            return jndiInterceptor;
        case -4:
            return urlInterceptor;
        case -5:
            return classInterceptor;
        case -6:
            return threadInterceptor;
        case -7:
            return triggerInterceptor;
        default:
            return (Interceptor)idToInterceptor.get(new Integer(priority));
        }
    }

    /**
     * Annotation recording is switched on in every case, but init runs only if the launcher has
     * not already claimed initialization.
     */
    public static void initFromMainClass(String className) {
        InstrumentationCallee.setAnnotationRecording(true);
        _isInitFromMainClass = true;
        if (!_isInitFromLauncher)
            init(className);
    }

    /**
     * Starts the waiter only while exits are held back and a connection exists, so that a deferred
     * exit runs once it ends.
     */
    public static void waitForDisconnect() {
        if (isJavaPreventedVmExit() && getConnectionStatus() == CONNECTION_STATUS_CONNECTED) {
            _connectionWaiter.start();
        }
    }

    public static void setInitFromLauncher(boolean isInitFromLauncher) {
        InstrumentationCallee.setAnnotationRecording(true);
        _isInitFromLauncher = isInitFromLauncher;
    }

    public static boolean isInitFromMainClass() {
        return _isInitFromMainClass;
    }

    /**
     * Returns true to let the exit proceed. That happens when doSystemExit is replaying a deferred
     * exit or when the connection has already ended; otherwise it records the exit value and
     * returns false.
     */
    static boolean systemExitCheck(int exitValue) {
        if (_allowExit)
            return true;
        if (getConnectionStatus() == CONNECTION_STATUS_WAS_CONNECTED)
            return true;
        _exitCalled = true;
        _exitValue = exitValue;
        System.err.println("ZendeNo> System.exit() was called and will be executed after disconnection.");
        return false;
    }

    public static void initFromController() {
    }

    /**
     * All three conditions must hold: an instrumentation class name is set, VmExitState reports
     * that no exit is underway, and the native flag says the VM cannot exit.
     */
    private static boolean isJavaPreventedVmExit() {
        return (getInstrumentationClassName().length() > 0 && !VmExitState.isExiting() && Agent.isVMCannotExit());
    }

    public static Integer getInterceptorId(Interceptor interceptor) {
        return (Integer)interceptorToId.get(interceptor);
    }

    /**
     * The security manager is installed before anything else so that exit prevention is in force
     * early. The MBean is registered here only when the delay is 0. Hooks are wired before timing
     * warm-up and before the sampler starts.
     */
    public static void init(String className) {
        try {
            if (isJavaPreventedVmExit()) {
                System.setSecurityManager(new ExitBlockingSecurityManager());
            }
            System.err.println("ZendeNo> Starting " + className + " ...");
            System.err.println("");
            if (MBEAN_DELAY == 0) {
                registerMBean();
            }
            // The native side gives a slash-separated name, which is converted to the dotted form
            // Class.forName expects; an empty string means no instrumentation class.
            final String instrumentationClassName = getInstrumentationClassName().replace('/', '.');
            final boolean instrumentationPresent = instrumentationClassName.length() > 0;
            if (instrumentationPresent) {
                final Class instrumentationClass = Class.forName(instrumentationClassName);
                // Every hook is set in one privileged block, so a missing field aborts the rest.
                // setAccessible is never called, so each field must be static and accessible from
                // this class, or Field.set throws.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws NoSuchMethodException, IllegalAccessException, NoSuchFieldException, IOException {
                        NetIOStream netIOHook = new NetIOStream();
                        Field netIOHookField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_NET_IO_INTERFACE);
                        netIOHookField.set(null, netIOHook);
                        LineNumberHintStream lineNumberHintHook = new LineNumberHintStream();
                        Field lineNumberHintField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_LINENUMBER_HINT);
                        lineNumberHintField.set(null, lineNumberHintHook);
                        AnnotationEnterStream annotationEnterHook = new AnnotationEnterStream();
                        Field annotationEnterField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_ANNOTATION_ENTER);
                        annotationEnterField.set(null, annotationEnterHook);
                        AnnotationExitStream annotationExitHook = new AnnotationExitStream();
                        Field annotationExitField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_ANNOTATION_EXIT);
                        annotationExitField.set(null, annotationExitHook);
                        ClassRegistrationStream registerClassHook = new ClassRegistrationStream();
                        Field registerClassField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_REGISTER_CLASS);
                        registerClassField.set(null, registerClassHook);
                        // Method enter and exit hooks are planted only under dynamic
                        // instrumentation, and this is also the only place callAcceptor and
                        // exitCallAcceptor are set.
                        if (isDynamicInstrumentation()) {
                            callAcceptor = new EnterCallStream();
                            Field hookField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_INTERFACE);
                            hookField.set(null, callAcceptor);
                            exitCallAcceptor = new ExitCallStream();
                            Field hookExitField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_EXIT_INTERFACE);
                            hookExitField.set(null, exitCallAcceptor);
                            EnterFilterStream filterHook = new EnterFilterStream();
                            Field hookFilterField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_FILTER_INTERFACE);
                            hookFilterField.set(null, filterHook);
                            ExitFilterStream filterExitHook = new ExitFilterStream();
                            Field hookExitFilterField = instrumentationClass.getDeclaredField(FIELD_NAME_HOOK_EXIT_FILTER_INTERFACE);
                            hookExitFilterField.set(null, filterExitHook);
                        }
                        return null;
                    }
                });
            }
            // Runs only after the hooks are in place, because initTiming writes through
            // callAcceptor when instrumentation is present.
            if (isDynamicInstrumentation()) {
                initTiming(instrumentationPresent);
            }
            Sampler t = new Sampler(SAMPLER_THREAD_NAME);
            t.startConditional();

        } catch (ClassNotFoundException e2) {
            System.err.println("ERROR: The specified class cannot be found.");
            e2.printStackTrace();
        } catch (PrivilegedActionException e3) {
            System.err.println("ERROR: internal error.");
            e3.printStackTrace();
        }
    }

    /**
     * The built-in interceptors are registered first, in fixed order, then custom ones named by
     * the system property, then the trigger set's interceptors that have a description.
     * threadInterceptor and triggerInterceptor themselves are not passed here.
     */
    private static void registerAllAnnotationMethods() {
        registerAnnotationMethods(jmsInterceptor);
        registerAnnotationMethods(jdbcInterceptor);
        registerAnnotationMethods(jndiInterceptor);
        registerAnnotationMethods(urlInterceptor);
        registerAnnotationMethods(classInterceptor);
        final String interceptorProvider = System.getProperty(INTERCEPTOR_PROPERTY_NAME);
        if (interceptorProvider != null) {
            try {
                Interceptor[] interceptors = (Interceptor[])AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
                        // The provider class is loaded through the system class loader and built
                        // with its no-arg constructor.
                        InterceptorProvider provider = (InterceptorProvider)Class.forName(interceptorProvider, true, ClassLoader.getSystemClassLoader()).newInstance();
                        return provider.getInterceptors();
                    }
                });

                for (int i = 0; i < interceptors.length; i++) {
                    Interceptor interceptor = interceptors[i];
                    System.err.println("ZendeNo> Registering interceptor " + interceptor.getClass().getName());
                    // Ids travel to the native side as shorts, so at most 32767 counted ids are
                    // handed out. The check comes before the BaseInterceptor test, so once the
                    // counter passes the limit every later interceptor is skipped.
                    if (nextInterceptorId > Short.MAX_VALUE) {
                        System.err.println("ZendeNo> Error: only " + Short.MAX_VALUE + " custom interceptors are supported");
                        continue;
                    }
                    Integer priority;
                    // A BaseInterceptor keeps its own priority as its id and does not advance the
                    // counter; when the same id repeats, the later put overwrites the earlier one.
                    if (interceptor instanceof BaseInterceptor) {
                        BaseInterceptor baseInterceptor = (BaseInterceptor)interceptor;
                        priority = new Integer(baseInterceptor.getPriority());
                    } else {
                        priority = new Integer(nextInterceptorId++);
                    }
                    interceptorToId.put(interceptor, priority);
                    idToInterceptor.put(priority, interceptor);
                    registerAnnotationMethods(interceptor);
                }

                // These are recorded only in interceptorToId and registered with a null method
                // list and one argument; getInterceptor does not return them by this id.
                List interceptionList = TriggerInterceptorSet.getInstance().getInterceptors();
                for (int i = 0; i < interceptionList.size(); i++) {
                    Interceptor interceptor = (Interceptor)interceptionList.get(i);
                    String technologyKey = interceptor.getInterceptionDescription();
                    if (technologyKey != null) {
                        if (nextInterceptorId > Short.MAX_VALUE) {
                            System.err.println("ZendeNo> Error: only " + Short.MAX_VALUE + " custom interceptors are supported");
                            continue;
                        }
                        Integer priority;
                        if (interceptor instanceof BaseInterceptor) {
                            BaseInterceptor baseInterceptor = (BaseInterceptor)interceptor;
                            priority = new Integer(baseInterceptor.getPriority());
                        } else {
                            priority = new Integer(nextInterceptorId++);
                        }
                        interceptorToId.put(interceptor, priority);
                        registerAnnotationMethods((String[][])null, priority.intValue(), 1, technologyKey);
                    }
                }
            } catch (Exception e) {
                System.err.println("ZendeNo> Error: could not register custom interceptors");
                System.err.println("ZendeNo> " + e);
            }
        }
        registerAnnotationMethods((String[][])null, 0, 0, null);    // final call after all interceptors have been registered
    }

    /**
     * Each InterceptionMethod becomes a class, method and signature triple, or null when there are
     * none. An interceptor that is not a BaseInterceptor must already be in interceptorToId, and
     * shortValue keeps the low 16 bits of its id.
     */
    private static void registerAnnotationMethods(Interceptor interceptor) {
        InterceptionMethod[] interceptionMethods = interceptor.getInterceptionMethods();
        String[][] interceptionMethodDescriptions = null;
        if (interceptionMethods != null) {
            interceptionMethodDescriptions = new String[interceptionMethods.length][];
            for (int i = 0; i < interceptionMethods.length; i++) {
                InterceptionMethod interceptionMethod = interceptionMethods[i];
                interceptionMethodDescriptions[i] = new String[3];
                interceptionMethodDescriptions[i][0] = interceptionMethod.getClassName();
                interceptionMethodDescriptions[i][1] = interceptionMethod.getMethodName();
                interceptionMethodDescriptions[i][2] = interceptionMethod.getMethodSignature();
            }
        }
        short interceptorId;
        int argCount;
        if (interceptor instanceof BaseInterceptor) {
            BaseInterceptor baseInterceptor = (BaseInterceptor)interceptor;
            interceptorId = baseInterceptor.getPriority();
            argCount = baseInterceptor.getArgCount();
        } else {
            interceptorId = ((Integer)interceptorToId.get(interceptor)).shortValue();
            argCount = 1;
        }
        // The name returned by the native registration is stored back on the BaseInterceptor; for
        // other interceptors it is discarded.
        String registeredName = registerAnnotationMethods(interceptionMethodDescriptions, interceptorId, argCount, interceptor.getInterceptionDescription());
        if (interceptor instanceof BaseInterceptor) {
            BaseInterceptor baseInterceptor = (BaseInterceptor)interceptor;
            baseInterceptor.setRegisteredName(registeredName);
        }
    }

    private static void doSystemExit() {
        // _allowExit must be set before exit so that systemExitCheck lets this call through
        // instead of deferring it again.
        _allowExit = true;
        System.exit(_exitValue);
    }

    private static void testTimingCall(short parentId, short id) throws IOException {
        // Packs id into the high 16 bits and parentId into the low 16 bits, masked so a negative
        // parent does not spread sign bits: parent 1 and id 2 give 0x20001, which is 131073.
        callAcceptor.write((id << 16) | (parentId & 0xFFFF));
    }

    private static void testExitTimingCall(short parentId, short id) throws IOException {
        exitCallAcceptor.write((id << 16) | (parentId & 0xFFFF));
    }

    /**
     * Runs ten enter/exit pairs, through the hook streams when instrumentation is installed and
     * otherwise through the filter methods directly; IOExceptions are ignored.
     */
    private static void initTiming(boolean instrumentationInstalled) {
        for (int i = 0; i < 10; i++) {
            if (instrumentationInstalled) {
                try {
                    testTimingCall((short)1, (short)0);
                    testExitTimingCall((short)0, (short)0);
                } catch (IOException e) {
                }
            } else {
                InstrumentationCallee.__zendeno_filter_enterMethod((short)1, (short)0, (short)0);
                InstrumentationCallee.__zendeno_filter_exitMethod((short)0, (short)0);
            }
        }
    }

    /**
     * Returns true when no thread was started here, either because one was already created or
     * because starting one was refused; the native side is notified in that case. Returns false
     * after starting a thread named "main" that runs the class's main.
     */
    public static boolean executeMain(Class mainClass, String[] args) {
        if (newMainThreadCreated) {
            agentMainThreadStarted();
            return true;
        }
        newMainThreadCreated = true;
        try {
            Thread t = new Thread(new MainMethodInvoker(mainClass, args), "main");
            t.start();
        } catch (SecurityException e) {
            agentMainThreadStarted();
            return true;
        }
        return false;
    }

    static int getComponentType(Class class_) {
        return getComponentType(class_, null);
    }

    /**
     * Codes: 0 none, 1 direct subclass of HttpServlet at some level, 2 JSP page, 3 EJB object, 4
     * EJB home. Only the directly declared interfaces of each class are tested, walking up the
     * superclasses. For A extends B extends HttpServlet, A gives nothing, then B's superclass
     * matches and 1 is returned.
     */
    static int getComponentType(Class class_, StringBuffer detectedClassName) {
        if (class_ == null || class_.isInterface()) {
            return 0;
        }
        Class[] interfaces = class_.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class interface_ = interfaces[i];
            // The JSP check accepts the interface itself, but the EJB checks require an interface
            // that extends the EJB type; that user interface's name is what gets appended.
            if (interfaceIsOrExtends(interface_, INTERFACE_JSP)) {
                return 2;
            }
            if (interfaceExtends(interface_, INTERFACE_EJB_LOCAL_OBJECT)) {
                if (detectedClassName != null) {
                    detectedClassName.append(interface_.getName());
                }
                return 3;
            }
            if (interfaceExtends(interface_, INTERFACE_EJB_OBJECT)) {
                if (detectedClassName != null) {
                    detectedClassName.append(interface_.getName());
                }
                return 3;
            }
            if (interfaceExtends(interface_, INTERFACE_EJB_LOCAL_HOME)) {
                if (detectedClassName != null) {
                    detectedClassName.append(interface_.getName());
                }
                return 4;
            }
            if (interfaceExtends(interface_, INTERFACE_EJB_HOME)) {
                if (detectedClassName != null) {
                    detectedClassName.append(interface_.getName());
                }
                return 4;
            }
        }
        Class parentClass = class_.getSuperclass();
        if (parentClass == null) {
            return 0;
        }
        if (parentClass.getName().equals(CLASS_SERVLET)) {
            return 1;
        }
        return getComponentType(parentClass, detectedClassName);
    }

    private static boolean interfaceIsOrExtends(Class class_, String interfaceName) {
        if (class_.getName().equals(interfaceName)) {
            return true;
        }
        return interfaceExtends(class_, interfaceName);
    }

    /**
     * Searches the superinterfaces depth-first and returns at the first match.
     */
    private static boolean interfaceExtends(Class class_, String interfaceName) {
        Class[] interfaces = class_.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaceIsOrExtends(interfaces[i], interfaceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only prints a notice on standard output; the agent is not started from here.
     */
    public static void main(String[] args) {
        System.out.println("NOTE: The instructions for remote profiling have changed.");
        System.out.println("      Please see the help under remote sessions invocation table");
        System.out.println("      on how to proceed.");
    }

    /**
     * Private constructor; every member of the class is static.
     */
    private Agent() {
    }

    /**
     * Filled lazily by MainMethodInvoker with the String[] class.
     */
    static Class stringArrayClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
