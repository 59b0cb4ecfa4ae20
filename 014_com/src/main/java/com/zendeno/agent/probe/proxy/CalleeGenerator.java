/*
 * Generates and defines three runtime classes for one ProbeConfig. The first is a Handler
 * interface with one abstract method per enabled hook of each interception spec, plus
 * handleThrowable. The second is a callee class whose hook methods are added by matching those
 * interface methods by name. The third is a CustomProbe implementation built by TypeConstants.
 * createProbe must run these steps in order, because the callee step reads the handler class's
 * declared methods. It then instantiates the implementation and stores it in the callee's static
 * "probe" field. Class names come from the id, which nextId supplies from a shared counter.
 */
package com.zendeno.agent.probe.proxy;

import com.zendeno.agent.probe.define.ClassDefiner;
import com.zendeno.agent.probe.custom.CustomProbe;
import com.zendeno.agent.probe.intercept.InterceptionSpec;
import com.zendeno.agent.probe.intercept.ProbeConfig;
import com.zendeno.agent.probe.pool.GeneratorCache;
import com.zendeno.agent.util.InterceptionMethodBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates a callee class. The callee class contains the byte code instructions
 * that invoke the {@link CustomProbe} methods whenever an intercepted method is
 * entered and exited.
 */
public class CalleeGenerator extends ProbeClassBuilder {

    static final String STATE_NAME = "State";

    static final String[] THROWS_EXCEPTIONS = {"java/lang/Exception"};
    static final String PROBE_INTERNAL_NAME = Type.getInternalName(CustomProbe.class);
    private static final String CALLEE_PACKAGE = "com/zendeno/agent/callee/";

    /**
     * Shared by all generators; getAndIncrement hands out 1, 2, 3 and so on, with no two callers
     * getting the same id.
     */
    private static AtomicInteger counter = new AtomicInteger(1);

    private final ProbeConfig definition;

    private final TypeConstants implGenerator;

    /**
     * The generated callee class.
     */
    private Class<?> calleeClass;

    /**
     * The generated Handler class.
     */
    private Class<?> handlerClass;

    /**
     * The generated CustomProbe implementation class.
     */
    private Class<?> implClass;

    public CalleeGenerator(ProbeConfig definition, int id, ClassLoader classProvider, GeneratorCache generatorCache) {
        // The two names share an id-based prefix. Id 3 gives C3Callee and C3If under the callee
        // package.
        super(CALLEE_PACKAGE + 'C' + id + "Callee", CALLEE_PACKAGE + 'C' + id + "If");

        this.definition = definition;

        // Every spec's method builder is pointed at the callee's owner name before any code is
        // generated.
        for(InterceptionSpec spec : definition.getInterceptionSpecs()) {
            InterceptionMethodBuilder mg = spec.getMethodBuilder();
            mg.setOwnerName(ownerName);
        }

        // The implementation class is named with the same id, for example C3Impl.
        implGenerator = new TypeConstants(definition, classProvider, generatorCache, CALLEE_PACKAGE + 'C' + id + "Impl");
    }

    public static int nextId() {
        return counter.getAndIncrement();
    }

    /**
     * Handler interface first, then callee, then implementation. The instance is injected through
     * the public static "probe" field of the callee, so set(null, ...) needs no receiver.
     */
    public CustomProbe createProbe() throws NoSuchMethodException, IOException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        defineHandlerClass();
        defineCalleeClass();
        implClass = implGenerator.defineImplClass(probeClassName);
        CustomProbe customProbe = (CustomProbe) implClass.newInstance();
        calleeClass.getField("probe").set(null, customProbe);
        return customProbe;
    }

    private void defineCalleeClass() throws IOException, NoSuchMethodException {
        // Keyed by method name only, so two handler methods with the same name would leave just
        // the last one in the map.
        Map<String, Method> methodMap = new HashMap<String, Method>();
        for(Method m : handlerClass.getDeclaredMethods()) {
            methodMap.put(m.getName(), m);
        }

        for(InterceptionSpec spec : definition.getInterceptionSpecs()) {
            InterceptionMethodBuilder mg = spec.getMethodBuilder();
            // A spec can contribute up to three hooks; each enabled flag adds one callee method,
            // matching the interface methods declared in defineHandlerClass.
            if (spec.interceptsEnter()) addHandler(mg, HookPoint.ENTER, methodMap);
            if (spec.interceptsExit()) addHandler(mg, HookPoint.EXIT, methodMap);
            if (spec.interceptsException()) addHandler(mg, HookPoint.EXCEPTION, methodMap);
        }

        calleeClass = ClassDefiner.defineClass(ownerName.replace('/', '.'), toBytes(), null);
    }

    private void defineHandlerClass() {
        // Flags of 0 mean ASM computes no frames or max sizes, which is enough here because every
        // method is abstract and has no code.
        ClassWriter classWriter = new ClassWriter(0);

        // public interface Handler
        classWriter.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE,
                probeClassName,
                null,
                Type.getInternalName(Object.class),
                null
        );

        for(InterceptionSpec spec : definition.getInterceptionSpecs()) {
            InterceptionMethodBuilder mg = spec.getMethodBuilder();

            if (spec.interceptsEnter()) {
                // The method name is the builder name followed by the HookPoint. addHandler
                // rebuilds the same string to find this method again.
                MethodVisitor enterVisitor = classWriter.visitMethod(
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
                        mg.getName() + HookPoint.ENTER,
                        spec.getEnterDescriptor(),
                        null,
                        THROWS_EXCEPTIONS
                );
                enterVisitor.visitEnd();
            }

            if (spec.interceptsExit()) {
                MethodVisitor exitVisitor = classWriter.visitMethod(
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
                        mg.getName() + HookPoint.EXIT,
                        exitDescriptor(spec),
                        null,
                        THROWS_EXCEPTIONS
                );
                exitVisitor.visitEnd();
            }

            if (spec.interceptsException()) {
                MethodVisitor errorVisitor = classWriter.visitMethod(
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
                        mg.getName() + HookPoint.EXCEPTION,
                        exceptionDescriptor(spec),
                        null,
                        THROWS_EXCEPTIONS
                );
                errorVisitor.visitEnd();
            }
        }

        // Declared as void handleThrowable(Throwable), with no throws clause, unlike the hook
        // methods that declare Exception.
        MethodVisitor handleThrowableVisitor = classWriter.visitMethod(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
                "handleThrowable",
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {Type.getType(Throwable.class)}),
                null,
                null
        );
        handleThrowableVisitor.visitEnd();

        classWriter.visitEnd();

        handlerClass = ClassDefiner.defineClass(probeClassName.replace('/', '.'), classWriter.toByteArray(), null);
    }

    private void addHandler(InterceptionMethodBuilder mg, HookPoint hookPoint, Map<String, Method> methodMap) throws IOException, NoSuchMethodException {
        // Returns null when no handler method has this name; that null is passed on to
        // addHookMethod unchanged.
        Method m = methodMap.get(mg.getName() + hookPoint);
        addHookMethod(m, mg.getName(), null, hookPoint, new TargetDefinition(mg));
    }

    /**
     * An exception hook receives the Throwable and the declaring Class, plus an Object argument
     * only when the spec binds this.
     */
    static String exceptionDescriptor(InterceptionSpec spec) {
        String exceptDesc;

        if (spec.hasThisValue()) {
            exceptDesc = EXIT_DESC_WITH_VALUE;
        }
        else {
            exceptDesc = EXIT_DESC_NO_VALUE;
        }
        return exceptDesc;
    }

    static String exitDescriptor(InterceptionSpec spec) {
        // Builds the exit hook signature from optional return value, declaring Class and optional
        // this. An int return with a this binding gives "(ILjava/lang/Class;Ljava/lang/Object;)V".
        // With neither, the result is "(Ljava/lang/Class;)V".
        StringBuilder desc = new StringBuilder("(");
        if (hasReturnValue(spec)) desc.append(spec.getReturnBinding().getType().getDescriptor());
        desc.append("Ljava/lang/Class;");
        if (spec.hasThisValue()) desc.append("Ljava/lang/Object;");
        desc.append(")V");
        return desc.toString();
    }

    static boolean hasReturnValue(InterceptionSpec spec) {
        // True only when a return binding exists and it carries a type.
        return spec.getReturnBinding() != null && spec.getReturnBinding().getType() != null;
    }

    private static final String EXIT_DESC_NO_VALUE = "(Ljava/lang/Throwable;Ljava/lang/Class;)V";
    private static final String EXIT_DESC_WITH_VALUE = "(Ljava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;)V";
}
