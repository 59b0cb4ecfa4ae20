/*
 * Receives calls from instrumented bytecode and forwards them to native methods or to annotation
 * probe targets. The forwarding is gated by static flags that other classes in the package set
 * through the setters. Method hooks receive a 32-bit method id split into two shorts, rebuild it,
 * and pass it on together with a per-thread handle from getThreadManager. Annotation hooks look up
 * AnnotationTarget objects through Agent, call onEnter or onExit, and hand any Throwable to
 * AnnotationHandler.handleThrowable. The remaining hooks register component types once per class
 * name, compute serial UIDs, route agent classes to the system class loader, and report
 * allocations. __zendeno_useSystemClassLoader must run before __zendeno_loadClass, because only it
 * fills systemClassLoader.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.AnnotationTarget;
import com.zendeno.agent.util.SerialUidUtil;
import com.zendeno.agent.util.util.ComponentCache;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public final class InstrumentationCallee {

    /**
     * methodId is the full rebuilt 32-bit id. threadManager is 0 whenever Java thread managers are
     * off; otherwise it is the native handle for the current thread.
     */
    static native void enterMethod(int methodId, short instConfigIndex, boolean isConstructor, long threadManager);

    static native void exitMethod(int methodId, long threadManager);

    static native void enterFilteredMethod(int methodId, short instConfigIndex, long threadManager);

    static native void exitFilteredMethod(int methodId, long threadManager);

    static native void exceptionHandlerMethod(int methodId, long threadManager);

    static native void netIOMethod(int methodId);

    private native static void registerAllocation0(Object newObject, Class clazz);

    static native void lineNumberHint(short lineNumber);

    /**
     * The four flags below are plain static booleans. allocRecording changes only through
     * setAllocRecording, callTreeRecording and annotationRecording through their public setters,
     * and javaThreadManager through setJavaThreadManager.
     */
    private static boolean allocRecording = false;

    private static boolean callTreeRecording = false;

    private static boolean annotationRecording = false;

    private static boolean javaThreadManager = false;

    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    public static void setCallTreeRecording(boolean callTreeRecording) {
        InstrumentationCallee.callTreeRecording = callTreeRecording;
    }

    public static void setAnnotationRecording(boolean annotationRecording) {
        InstrumentationCallee.annotationRecording = annotationRecording;
    }

    /**
     * Cached after the first successful reflective lookup, so later calls only call setBoolean.
     */
    private static Field zendenoCallAgentField;

    /**
     * Once set, mirroring to the String field is never attempted again for the life of the class.
     */
    private static boolean callAgentFieldNotFound = false;

    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    /**
     * Under JVMTI, the flag is also mirrored into a static boolean field named zendenoCallAgent
     * on String, which is found by reflection and cached. Any failure disables mirroring
     * permanently, but the Java flag is still updated.
     */
    static void setAllocRecording(boolean allocRecording) {
        if (Agent.isJvmtiUsed() && !callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
                    // The lookup runs inside doPrivileged, so getDeclaredField and setAccessible
                    // use this class's permissions when a security manager is installed.
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        @Override
                        public Object run() throws NoSuchFieldException {
                            zendenoCallAgentField = String.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
                            zendenoCallAgentField.setAccessible(true);
                            return null;
                        }
                    });
                }
                // The receiver is null because the field is expected to be static. A missing,
                // non-static or non-boolean field throws, and the catch then sets the latch.
                zendenoCallAgentField.setBoolean(null, allocRecording);
            } catch (Exception e) {
                callAgentFieldNotFound = true;
            }
        }
        // Set after the mirroring attempt and regardless of its outcome, so allocation checks in
        // this class always follow the argument.
        InstrumentationCallee.allocRecording = allocRecording;
    }

    static boolean isAllocRecording() {
        return allocRecording;
    }

    private InstrumentationCallee() {
    }

    /**
     * Line hints go to native code only while call tree recording is on.
     */
    public static void __zendeno_linenumber_hint(short lineNumber) {
        if (callTreeRecording) {
            lineNumberHint(lineNumber);
        }
    }

    public static void __zendeno_enterConstructor(short methodId0, short methodId1, short instConfigIndex) {
        if (callTreeRecording) {
            // The low short is masked so it is not sign-extended. For example, methodId0 =
            // (short)0x8001 and methodId1 = 2 give (2 << 16) | 0x8001 = 0x28001 = 163841. Without
            // the mask the result would be 0xFFFF8001, which is -32767.
            enterMethod((methodId1 << 16) | (methodId0 & 0xffff), instConfigIndex, true, getThreadManager());
        }
    }

    public static void __zendeno_filter_enterMethod(short methodId0, short methodId1, short instConfigIndex) {
        if (callTreeRecording) {
            enterFilteredMethod((methodId1 << 16) | (methodId0 & 0xffff), instConfigIndex, getThreadManager());
        }
    }

    public static void __zendeno_filter_exitMethod(short methodId0, short methodId1) {
        if (callTreeRecording) {
            exitFilteredMethod((methodId1 << 16) | (methodId0 & 0xffff), getThreadManager());
        }
    }

    public static void __zendeno_enterMethod(short methodId0, short methodId1, short instConfigIndex) {
        if (callTreeRecording) {
            enterMethod((methodId1 << 16) | (methodId0 & 0xffff), instConfigIndex, false, getThreadManager());
        }
    }

    public static void __zendeno_exitMethod(short methodId0, short methodId1) {
        if (callTreeRecording) {
            exitMethod((methodId1 << 16) | (methodId0 & 0xffff), getThreadManager());
        }
    }

    public static void __zendeno_netIOMethod(short methodId0, short methodId1) {
        // Unlike the other method hooks, this one is not gated by callTreeRecording and does not
        // pass a thread manager.
        netIOMethod((methodId1 << 16) | (methodId0 & 0xffff));
    }

    public static void __zendeno_exceptionHandlerMethod(short methodId0, short methodId1) {
        if (callTreeRecording) {
            exceptionHandlerMethod((methodId1 << 16) | (methodId0 & 0xffff), getThreadManager());
        }
    }

    public static void __zendeno_annotationEnterMethod(int fqnHashCode, Class pdClass, String targetClassName,
                                                         String targetMethodName, String targetMethodSignature,
                                                         Object thisObj, Object[] params) {
        if (annotationRecording) {
            // -30 and -31 each dispatch to two probe targets
            if (fqnHashCode == -30) {
                // On enter, the first listed target runs first, and the matching exit hook calls
                // the pair in the opposite order, so the two calls nest.
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-12);
                doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
                annotationTarget = Agent.getProbeInstrumentationTarget(-10);
                doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
            } else if (fqnHashCode == -31) {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-9);
                doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
                annotationTarget = Agent.getProbeInstrumentationTarget(-6);
                doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
            }
            else {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(fqnHashCode);
                doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
            }
        }
    }

    /**
     * A null target, meaning no target is known for that id, is skipped without any output.
     */
    private static void doAnnotationEnter(Class pdClass, String targetClassName,
                                          String targetMethodName, String targetMethodSignature,
                                          Object thisObj, Object[] params, AnnotationTarget annotationTarget) {
        if (annotationTarget != null) {
            try {
                annotationTarget.onEnter(thisObj, pdClass, targetClassName, targetMethodName, targetMethodSignature, params);
            } catch (Throwable e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    public static void __zendeno_annotationExitMethod(Object methodReturnValue,
                                                        int fqnHashCode, Class pdClass, String targetClassName, String targetMethodName,
                                                        String targetMethodSignature, Object thisObj) {
        if (annotationRecording) {
            // -30 and -31 each dispatch to two probe targets
            if (fqnHashCode == -30) {
                // note the reversed order
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-10);
                doAnnotationExit(methodReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
                annotationTarget = Agent.getProbeInstrumentationTarget(-12);
                doAnnotationExit(methodReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
            } else if (fqnHashCode == -31) {
                // note the reversed order
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-6);
                doAnnotationExit(methodReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
                annotationTarget = Agent.getProbeInstrumentationTarget(-9);
                doAnnotationExit(methodReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
            } else {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(fqnHashCode);
                doAnnotationExit(methodReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
            }
        }
    }

    private static void doAnnotationExit(Object methodReturnValue, Class pdClass, String targetClassName,
                                         String targetMethodName, String targetMethodSignature, Object thisObj,
                                         AnnotationTarget annotationTarget) {
        if (annotationTarget != null) {
            try {
                // A return value that is a Throwable goes to onExitThrowable; anything else,
                // including null, goes to onExit.
                if (methodReturnValue != null && methodReturnValue instanceof Throwable) {
                    annotationTarget.onExitThrowable(thisObj, pdClass, targetClassName, targetMethodName, targetMethodSignature, (Throwable)methodReturnValue);
                } else {
                    annotationTarget.onExit(thisObj, pdClass, targetClassName, targetMethodName, targetMethodSignature, methodReturnValue);
                }
            } catch (Throwable e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

    /**
     * In this int-argument overload, only -30 is dispatched to two targets; -31 takes the
     * single-target path with its own id. Both targets must exist and at least one must be
     * enabled, and only then is the Integer box created. For example, intParam 7 becomes params
     * {7}, which is given to target -12 and then to target -10.
     */
    public static void __zendeno_annotationEnterMethod(int fqnHashCode, Class pdClass, String targetClassName, String targetMethodName,
                                                         String targetMethodSignature, Object thisObj, int intParam) {
        if (annotationRecording) {
            // -30 dispatches to two probe targets
            if (fqnHashCode == -30) {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-10);
                AnnotationTarget annotationTarget2 = Agent.getProbeInstrumentationTarget(-12);
                if (annotationTarget != null && annotationTarget2 != null && (annotationTarget.isEnabled() || annotationTarget2.isEnabled())) {
                    Object[] params = { new Integer(intParam) };
                    doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget2);
                    doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
                }
            } else {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(fqnHashCode);
                if (annotationTarget != null && annotationTarget.isEnabled()) {
                    Object[] params = { new Integer(intParam) };
                    doAnnotationEnter(pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, params, annotationTarget);
                }
            }
        }
    }

    public static void __zendeno_annotationExitMethod(int methodReturnValue,
                                                        int fqnHashCode, Class pdClass, String targetClassName, String targetMethodName,
                                                        String targetMethodSignature, Object thisObj) {
        if (annotationRecording) {
            // -30 dispatches to two probe targets
            if (fqnHashCode == -30) {
                // note the reversed order
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(-10);
                AnnotationTarget annotationTarget2 = Agent.getProbeInstrumentationTarget(-12);
                if (annotationTarget != null && annotationTarget2 != null && (annotationTarget.isEnabled() || annotationTarget2.isEnabled())) {
                    Integer intReturnValue = new Integer(methodReturnValue);
                    // The exit order is -10 and then -12, the reverse of the enter overload above,
                    // which calls annotationTarget2 (-12) first.
                    doAnnotationExit(intReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget);
                    doAnnotationExit(intReturnValue, pdClass, targetClassName, targetMethodName, targetMethodSignature, thisObj, annotationTarget2);
                }
            } else {
                AnnotationTarget annotationTarget = Agent.getProbeInstrumentationTarget(fqnHashCode);
                if (annotationTarget != null && annotationTarget.isEnabled()) {
                    doAnnotationExit(new Integer(methodReturnValue), pdClass, targetClassName, targetMethodName,
                                     targetMethodSignature, thisObj, annotationTarget);
                }
            }
        }
    }

    /**
     * Keyed by class name, so two classes with the same name from different loaders are handled
     * only once, for whichever arrives first.
     */
    private static ComponentCache componentDetectionCache = new ComponentCache();
    /**
     * Registers the component type and display name of the specified class with the agent,
     * once per class name.
     *
     * @param clazz the class to register
     */
    public static void __zendeno_registerClass(Class clazz) {
        try {
            if (clazz == null) {
                return;
            }
            String className = clazz.getName();
            // early return
            if (componentDetectionCache.get(className) != null) {
                return;
            }
            // The name is marked before detection runs, so a class whose detection throws is not
            // tried again.
            componentDetectionCache.put(className, Boolean.TRUE);
            int componentType = Agent.getComponentType(clazz);
            // Types 0 and 5 are not registered. For any other type, a display name is also
            // registered, but only when the buffer-filling getComponentType overload writes at
            // least one character.
            if (componentType != 0 && componentType != 5) {
                Agent.registerComponentType(clazz.getName(), componentType);
                StringBuffer buffer = new StringBuffer();
                Agent.getComponentType(clazz, buffer);
                if (buffer.length() > 0) {
                    Agent.registerDisplayName(clazz.getName(), buffer.toString(), componentType);
                }
            }
        } catch (Throwable e) {
            // Any Throwable is printed and not rethrown, so the instrumented caller continues
            // normally.
            e.printStackTrace();
        }
    }

    public static long __zendeno_computeDefaultSUID(Class clazz) {
        return SerialUidUtil.computeDefaultSUID(clazz);
    }

    /**
     * Filled lazily by __zendeno_useSystemClassLoader and never reset afterwards.
     */
    private static ClassLoader systemClassLoader;
    /**
     * Returns true only for class names under com.zendeno.agent, other than __ZendeNo_ ones,
     * that are requested through a non-system ClassLoader. Any error yields false.
     */
    public static boolean __zendeno_useSystemClassLoader(Object obj, String className) {
        // true for agent classes requested through a class loader other than the system class loader
        try {
            if (systemClassLoader == null) {
                systemClassLoader = ClassLoader.getSystemClassLoader();
            }
            // For example, a custom loader with "com.zendeno.agent.Foo" gives true, the same
            // loader with "com.zendeno.agent.__ZendeNo_X" gives false, the system loader gives
            // false, and a non-ClassLoader object gives false. A null className throws inside this
            // expression, and the catch turns that into false.
            return obj instanceof ClassLoader && systemClassLoader != obj &&
                   className.startsWith("com.zendeno.agent") && !className.startsWith("com.zendeno.agent.__ZendeNo_");
        } catch (Throwable e) {
            return false;
        }
    }

    public static Class __zendeno_loadClass(String name) throws ClassNotFoundException {
        // This depends on systemClassLoader having been set by __zendeno_useSystemClassLoader
        // first. Otherwise it is null.
        return systemClassLoader.loadClass(name);
    }

    /**
     * Returns a native handle as a long, and it receives the thread's name and group name along
     * with the thread.
     */
    static native long createThreadManager(Thread t, String threadName, String threadGroupName);

    /**
     * Replaced by a new ThreadLocal on each setJavaThreadManager call. Handles created through an
     * earlier instance are no longer returned by get, and each thread creates a new handle on its
     * next access.
     */
    private static ThreadLocal threadManager;

    public static void setJavaThreadManager(boolean flag) {
        // The ThreadLocal is installed even when flag is false, but getThreadManager reads it only
        // while the flag is true.
        threadManager = new ThreadLocal() {
            protected Object initialValue() {
                // one native thread manager per thread, created lazily
                Thread currentThread = Thread.currentThread();
                return new Long(createThreadManager(currentThread, currentThread.getName(),
                                                    currentThread.getThreadGroup().getName()));
            }
        };
        javaThreadManager = flag;
    }

    public static long getThreadManager() {
        long threadManager = 0L;
        // When Java thread managers are off, 0 is returned without touching the ThreadLocal. When
        // they are on, the first call on each thread runs initialValue, which creates the native
        // handle.
        if (javaThreadManager) {
            threadManager = ((Long)InstrumentationCallee.threadManager.get()).longValue();
        }
        return threadManager;
    }

    public static void registerAllocation(Object newObject) {
        if (allocRecording) {
            // The runtime class is passed alongside the object, and nothing is reported while
            // allocation recording is off.
            registerAllocation0(newObject, newObject.getClass());
        }
    }

    public static void registerArrayAllocation(Object newObject, int dims) {
        if (allocRecording) {
            // For dims above 1, each element is treated as an array one dimension lower and
            // reported before the outer array. For example, new int[2][3] with dims 2 gives two
            // reports for int[3] and then one for int[][], three calls in all.
            if (dims > 1) {
                Object[] objects = (Object[]) newObject;
                for (int i = 0; i < objects.length; i++) {
                    registerArrayAllocation(objects[i], dims - 1);
                }
            }
            registerAllocation0(newObject, newObject.getClass());
        }
    }
}
