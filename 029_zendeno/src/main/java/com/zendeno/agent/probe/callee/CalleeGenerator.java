/*
 * Generates two classes at runtime for one probe configuration. The first is an interface with one
 * abstract method per enabled hook point of each hook, plus handleThrowable. The second is a
 * callee class that the base class builds from the interceptors registered here. createProbe runs
 * the steps in a fixed order: it defines the interface, then the callee, whose interceptors look
 * up interface methods by name. Next, CalleeImplFactory produces an implementation of that
 * interface. Last, an instance of it is stored in the callee's static probe field. The constructor
 * also scopes every hook's interception definition to the callee's name.
 */
package com.zendeno.agent.probe.callee;

import com.zendeno.agent.probe.custom.CustomProbe;
import com.zendeno.agent.probe.injected.resolve.ProbeClassResolver;
import com.zendeno.agent.probe.telemetry.MethodHook;
import com.zendeno.agent.probe.telemetry.ProbeConfig;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.util.InterceptionDefinition;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class CalleeGenerator extends CalleeBase {
    /**
     * Internal (slash-separated) prefix shared by all generated classes; for id 7 the names become
     * C7Callee, C7If and C7Impl under it.
     */
    private static final String CALLEE_PREFIX = "com/zendeno/agent/callee/";

    static final String STATE_SUFFIX = "State";
    /**
     * Throws clause given to every generated hook method on the interface.
     */
    static final String[] EXCEPTIONS = new String[] {
            Type.getInternalName(Exception.class)
    };

    static final String PROBE_CLASS_NAME = Type.getInternalName(CustomProbe.class);
    /**
     * Exception-hook descriptor: a Throwable and a Class, returning void. The variant below adds a
     * trailing Object for hooks that pass the instance.
     */
    private static final String THROWABLE_DESC = "(Ljava/lang/Throwable;Ljava/lang/Class;)V";
    private static final String THROWABLE_OBJECT_DESC = "(Ljava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;)V";


    /**
     * Static, so ids handed out by nextId are distinct across all generators; the first id is 1.
     */
    private static AtomicInteger counter = new AtomicInteger(1);

    private final ProbeConfig spec;
    private final CalleeImplFactory implFactory;

    private Class<?> calleeClass;
    private Class<?> ifaceClass;
    private Class<?> implClass;

    /**
     * The id is embedded in the names of the interface, callee and implementation classes.
     */
    public CalleeGenerator(ProbeConfig spec, int id, ClassLoader loader, ProbeClassResolver c) {
        super(CALLEE_PREFIX + "C" + id + "Callee", CALLEE_PREFIX + "C" + id + "If");
        this.spec = spec;

        // Scoping happens before any class is generated, so every definition refers to the
        // callee's internal name.
        for (MethodHook method : spec.getHooks()) {
            method.getDefinition().setScope(calleeName);
        }

        implFactory = new CalleeImplFactory(spec, loader, c, CALLEE_PREFIX + "C" + id + "Impl");
    }

    public static int nextId() {
        return counter.getAndIncrement();
    }

    /**
     * The steps must run in this order: defineCallee reads ifaceClass, the factory implements
     * interfaceName, and the probe field can only be set once both classes exist. The null
     * receiver in set works because probe is a static field.
     */
    public CustomProbe createProbe() throws NoSuchMethodException, IOException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        defineInterface();
        defineCallee();
        implClass = implFactory.defineImpl(interfaceName);
        CustomProbe probe = (CustomProbe)implClass.newInstance();
        calleeClass.getField("probe").set(null, probe);

        return probe;
    }

    private void defineCallee() throws IOException, NoSuchMethodException {
        // Keys are names only (target name plus hook point). If two hooks share a target name and
        // a hook point, the later method overwrites the earlier one.
        Map<String, Method> methods = new HashMap<String, Method>();
        for (Method m : ifaceClass.getDeclaredMethods()) {
            methods.put(m.getName(), m);
        }


        // Mirrors the loop in defineInterface, so each interceptor's name corresponds to an
        // interface method declared there.
        for (MethodHook hook : spec.getHooks()) {
            InterceptionDefinition d = hook.getDefinition();
            if (hook.interceptsEnter()) {
                addInterceptor(d, HookPoint.ENTER, methods);
            }
            if (hook.interceptsExit()) {
                addInterceptor(d, HookPoint.EXIT, methods);
            }
            if (hook.interceptsException()) {
                addInterceptor(d, HookPoint.EXCEPTION, methods);
            }
        }

        // generate() yields the callee bytes; the internal name is converted to the dotted binary
        // name before definition.
        calleeClass = ClassDefiner.defineClass(calleeName.replace('/', '.'), generate(), null);
    }

    private void defineInterface() {
        // Flag 0 means ASM computes no frames or max sizes, which these abstract methods, having
        // no code, do not need.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT,
                interfaceName, null, "java/lang/Object", null);

        for (MethodHook hook : spec.getHooks()) {
            InterceptionDefinition d = hook.getDefinition();
            if (hook.interceptsEnter()) {
                // Method names are the target name followed by the hook point. Entry descriptors
                // come from the hook itself; exit and exception descriptors come from the static
                // helpers below.
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, d.getTargetMethodName() + HookPoint.ENTER, hook.getEnterDescriptor(), null, EXCEPTIONS);
                mv.d();
            }
            if (hook.interceptsExit()) {
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, d.getTargetMethodName() + HookPoint.EXIT, hookDescriptor(hook), null, EXCEPTIONS);
                mv.d();
            }
            if (hook.interceptsException()) {
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, d.getTargetMethodName() + HookPoint.EXCEPTION, exceptionDescriptor(hook), null, EXCEPTIONS);
                mv.d();
            }
        }

        // Declared on every generated interface regardless of the hooks, and with no throws
        // clause.
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "handleThrowable", "(Ljava/lang/Throwable;)V", null, null);
        mv.d();
        cw.visitEnd();

        ifaceClass = ClassDefiner.defineClass(interfaceName.replace('/', '.'), cw.toByteArray(), null);
    }

    private void addInterceptor(InterceptionDefinition d, HookPoint type, Map<String, Method> methods)
            throws IOException, NoSuchMethodException {
        // If no interface method has this name, null is passed on to addMethod unchanged.
        Method method = methods.get(d.getTargetMethodName() + type);
        HookCallback callback = new HookCallback(d);

        addMethod(method, d.getTargetMethodName(), null, type, callback);
    }

    /**
     * Example: a hook that passes the instance gets
     * (Ljava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;)V.
     */
    static String exceptionDescriptor(MethodHook hook) {
        if (hook.passesInstance()) {
            return THROWABLE_OBJECT_DESC;
        } else {
            return THROWABLE_DESC;
        }
    }

    /**
     * Example: an int return value plus an instance gives (ILjava/lang/Class;Ljava/lang/Object;)V;
     * with neither, the result is (Ljava/lang/Class;)V.
     */
    static String hookDescriptor(MethodHook hook) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        if (hasReceiver(hook)) {
            sb.append(hook.getReturnValue().getType().getDescriptor());
        }
        sb.append("Ljava/lang/Class;");
        if (hook.passesInstance()) {
            sb.append("Ljava/lang/Object;");
        }
        sb.append(")V");
        return sb.toString();
    }


    /**
     * True only when both the return value and its type are non-null; only then is a leading
     * parameter added to the exit descriptor.
     */
    static boolean hasReceiver(MethodHook hook) {
        return hook.getReturnValue() != null && hook.getReturnValue().getType() != null;
    }
}
