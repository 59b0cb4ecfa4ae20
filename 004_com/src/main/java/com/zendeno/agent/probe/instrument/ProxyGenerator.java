/*
 * Generates two classes at run time with ASM for each requested name and defines both in the
 * wrapped class's loader. The proxy implements PayloadAccessor and forwards each public,
 * non-final, non-static method to a delegate held in a field. The factory extends
 * FrameListenerFactory, keeps its single instance in a static INSTANCE field, and builds proxies
 * through create. AccessMode decides whether the payload and data fields exist and whether their
 * setters store. Factories are cached per wrapped class and name through weak references.
 */
package com.zendeno.agent.probe.instrument;

import com.zendeno.agent.callee.PayloadObjectMethods;
import com.zendeno.agent.probe.bytecode.util.ClassWriterUtil;
import com.zendeno.agent.probe.codegen.ProbeClassLoader;
import com.zendeno.agent.util.a.a.b.g;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

public class ProxyGenerator {
    public static final String CALLEE_PREFIX = "com/zendeno/agent/callee/";

    /**
     * ASM expects internal names, so dots become slashes; for example, a.b.C becomes a/b/C.
     */
    private static final String PAYLOAD_INTERFACE = PayloadAccessor.class.getName().replace('.', '/');
    private static final String BASE_CLASS = FrameListenerFactory.class.getName().replace('.', '/');
    private static final String HELPER_CLASS = PayloadObjectMethods.class.getName().replace('.', '/');
    /**
     * For each wrapped class, holds an array with one weak reference per generated proxy name.
     * Arrays are replaced under the lock rather than changed in place, so unlocked readers in
     * findCached always see a complete array.
     */
    private static final ConcurrentMap<Class, WeakReference<FrameListenerFactory>[]> PROXY_CACHE =
            new g().f(16).j().e();

    /**
     * Must match the field that the generated factory declares and sets in its static initializer;
     * generate reads it reflectively.
     */
    private static final String INSTANCE_FIELD = "INSTANCE";

    private static final Type OBJECT_TYPE = Type.getType(Object.class);
    private static final String OBJECT_INTERNAL_NAME = OBJECT_TYPE.getInternalName();
    private static final String OBJECT_DESCRIPTOR = OBJECT_TYPE.getDescriptor();

    private static final String CONSTRUCTOR = "<init>";
    private static final String CONSTRUCTOR_DESCRIPTOR =
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V";

    private static final String DELEGATE_FIELD = "__ejt_delegate";
    private static final String PAYLOAD_FIELD = "__ejt_payload";
    private static final String DATA_FIELD = "__ejt_data";
    private static final String DATA2_FIELD = "__ejt_data2";
    private static final String TYPE_FIELD = "__ejt_type";

    /**
     * Double-checked lookup: the unlocked pass serves the common hit, and the recheck under the
     * class lock keeps two threads from generating and defining the same class name twice. A hit
     * ignores the null-check and access arguments, so the first request for a name fixes the
     * proxy's shape.
     */
    public static FrameListenerFactory getOrCreate(
            Class wrappedClass, String className, boolean delegateNullCheck, AccessMode dataAccess,
            AccessMode data2Access, AccessMode payloadAccess) throws IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException {

        FrameListenerFactory factory = findCached(wrappedClass, className);
        if (factory != null) {
            return factory;
        }

        synchronized (ProxyGenerator.class) {
            factory = findCached(wrappedClass, className);
            if (factory != null) {
                return factory;
            }

            factory = generate(wrappedClass, className, delegateNullCheck, dataAccess, data2Access, payloadAccess);
            WeakReference<FrameListenerFactory> ref = new WeakReference<FrameListenerFactory>(factory);
            WeakReference<FrameListenerFactory>[] refs = PROXY_CACHE.get(wrappedClass);
            if (refs != null) {
                // Appends by copying into an array one element longer. With two entries, the new
                // array has length 3 and the new reference goes at index 2.
                WeakReference<FrameListenerFactory>[] newRefs = new WeakReference[refs.length + 1];
                System.arraycopy(refs, 0, newRefs, 0, refs.length);
                newRefs[newRefs.length - 1] = ref;
                PROXY_CACHE.put(wrappedClass, newRefs);
            }
            else {
                PROXY_CACHE.put(wrappedClass, new WeakReference[]{ref});
            }
            return factory;
        }
    }

    /**
     * Scans for a live factory whose class name matches. Cleared references are skipped, so a
     * collected factory counts as absent.
     */
    private static FrameListenerFactory findCached(Class wrappedClass, String className) {
        WeakReference<FrameListenerFactory>[] refs = PROXY_CACHE.get(wrappedClass);
        if (refs != null) {
            for (WeakReference<FrameListenerFactory> ref: refs) {
                FrameListenerFactory frameListenerFactory = ref.get();
                if (frameListenerFactory != null && frameListenerFactory.getClassName().equals(className)) {
                    return frameListenerFactory;
                }
            }
        }
        return null;
    }

    private static FrameListenerFactory generate(
            Class wrapped, String className, boolean nullCheck, AccessMode data, AccessMode data2,
            AccessMode payload) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {

        // The proxy is defined first because the factory's create method instantiates it by name.
        defineProxy(wrapped, className, nullCheck, data, data2, payload);

        String factoryName = className + "Factory";

        // COMPUTE_MAXS lets ASM work out stack and local sizes, so the visitMaxs(0, 0) calls are
        // placeholders. Class version 1.5 needs no stack map frames, so frames are not computed.
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classWriter.visit(V1_5, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, factoryName, null, BASE_CLASS, null);
        String factoryType = "L" + factoryName + ";";
        classWriter.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "INSTANCE", factoryType, null, null);

        // The static initializer builds the single instance; it runs when INSTANCE is first read
        // after definition.
        MethodVisitor methodVisitor = classWriter.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        methodVisitor.visitTypeInsn(NEW, factoryName);
        methodVisitor.visitInsn(DUP);
        methodVisitor.visitMethodInsn(INVOKESPECIAL, factoryName, "<init>", "()V", false);
        methodVisitor.visitFieldInsn(PUTSTATIC, factoryName, "INSTANCE", factoryType);
        methodVisitor.visitInsn(RETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();

        // create(delegate, payload, data, type) passes its locals 1 to 4 straight to the proxy
        // constructor; local 0 is the factory itself.
        methodVisitor = classWriter.visitMethod(
                ACC_PUBLIC, "create", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)L" +
                PAYLOAD_INTERFACE + ";", null, null);
        methodVisitor.visitTypeInsn(NEW, className);
        methodVisitor.visitInsn(DUP);
        methodVisitor.visitVarInsn(ALOAD, 1);
        methodVisitor.visitVarInsn(ALOAD, 2);
        methodVisitor.visitVarInsn(ALOAD, 3);
        methodVisitor.visitVarInsn(ILOAD, 4);
        methodVisitor.visitMethodInsn(INVOKESPECIAL, className, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", false);
        methodVisitor.visitInsn(ARETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();

        ClassWriterUtil.writeDefaultConstructor(classWriter, BASE_CLASS);

        classWriter.visitEnd();

        // Defines the factory under its dotted name in the wrapped class's loader and reads
        // INSTANCE, which initializes the class. The class name set here is what findCached
        // matches on.
        FrameListenerFactory result = (FrameListenerFactory) ProbeClassLoader.defineClass(
                factoryName.replace('/', '.'), classWriter.toByteArray(), wrapped.getClassLoader()
        ).getField(INSTANCE_FIELD).get(null);
        result.setClassName(className);
        result.setWrappedClass(wrapped);
        return result;
    }

    private static void defineProxy(Class wrapped, String className, boolean nullCheck, AccessMode data, AccessMode data2,
            AccessMode payload) throws NoSuchMethodException {
        boolean wrappedIsInterface = wrapped.isInterface();
        // A wrapped class needs a public no-argument constructor because the proxy constructor
        // calls super(); getConstructor throws NoSuchMethodException otherwise. Interfaces skip
        // this check because their proxy extends Object.
        if (!wrappedIsInterface) {
            // Check constructor
            Constructor constructor = wrapped.getConstructor();
            int modifiers = constructor.getModifiers();
            if (!Modifier.isPublic(modifiers) && !Modifier.isProtected(modifiers)) {
                throw new NoSuchMethodException("constructor is not public or protected for " + wrapped);
            }
        }

        Type wrappedType = Type.getType(wrapped);
        // A class proxy extends the wrapped class and adds PayloadAccessor; an interface proxy
        // extends Object and implements both.
        String[] interfaces = !wrappedIsInterface ? new String[]{PAYLOAD_INTERFACE} : new String[]{PAYLOAD_INTERFACE,
                wrappedType.getInternalName()};
        String superName = wrappedIsInterface ? OBJECT_INTERNAL_NAME : wrappedType.getInternalName();

        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classWriter.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className, null, superName, interfaces);

        writeFields(classWriter, data, data2, payload);
        writeConstructor(classWriter, className, superName, payload, data);
        writeAccessors(classWriter, className, data, data2, payload);

        // getMethods lists public methods, inherited ones included. Final methods such as
        // Object.getClass, wait and notify cannot be overridden, and static methods are not
        // instance calls, so both are skipped. equals, hashCode and toString are excluded because
        // writeAccessors already emits them, and a second copy would duplicate a method.
        for (Method method: wrapped.getMethods()) {
            int modifiers = method.getModifiers();
            if (!Modifier.isPrivate(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) &&
                    !isExcluded(method)) {
                writeDelegate(classWriter, wrappedIsInterface, className, wrappedType, nullCheck, method);
            }
        }

        classWriter.visitEnd();

        byte[] classBytes = classWriter.toByteArray();
        ProbeClassLoader.defineClass(className.replace('/', '.'), classBytes, wrapped.getClassLoader());
    }

    /**
     * Matches only the exact Object signatures, so an overload such as equals(String) or
     * hashCode(int) is still delegated.
     */
    private static boolean isExcluded(Method method) {
        if (method.getName().equals("equals")) {
            Class[] parameterTypes = method.getParameterTypes();
            return parameterTypes.length == 1 && parameterTypes[0] == Object.class;
        }
        else if (method.getName().equals("hashCode")) {
            return method.getParameterTypes().length == 0;
        }
        else if (method.getName().equals("toString")) {
            return method.getParameterTypes().length == 0;
        }
        else {
            return false;
        }
    }

    /**
     * The delegate getter always reads its field and the type getter reads the int; the other
     * getters follow their AccessMode. equals, hashCode and toString go to static helpers in
     * PayloadObjectMethods with the proxy passed as a PayloadAccessor, so they are not forwarded
     * to the delegate.
     */
    private static void writeAccessors(ClassWriter classWriter, String className, AccessMode data, AccessMode data2,
            AccessMode payload) {
        writeGetter(classWriter, className, "__ejt_getDelegate", DELEGATE_FIELD, AccessMode.FINAL);
        writeGetter(classWriter, className, "__ejt_getPayload", PAYLOAD_FIELD, payload);
        writeGetter(classWriter, className, "__ejt_getData", DATA_FIELD, data);
        writeGetter(classWriter, className, "__ejt_getData2", DATA2_FIELD, data2);

        MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "__ejt_getType", "()I", null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitFieldInsn(GETFIELD, className, TYPE_FIELD, "I");
        methodVisitor.visitInsn(IRETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();

        writeSetter(classWriter, className, "__ejt_setData", DATA_FIELD, data);
        writeSetter(classWriter, className, "__ejt_setData2", DATA2_FIELD, data2);
        writeSetter(classWriter, className, "__ejt_setPayload", PAYLOAD_FIELD, payload);

        // equals()
        methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "equals", "(Ljava/lang/Object;)Z", null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitVarInsn(ALOAD, 1);
        methodVisitor.visitMethodInsn(INVOKESTATIC, HELPER_CLASS, "equals", "(" + "L" + PAYLOAD_INTERFACE +
                ";Ljava/lang/Object;)Z", false);
        methodVisitor.visitInsn(IRETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();

        // hashCode()
        methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "hashCode", "()I", null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitMethodInsn(INVOKESTATIC, HELPER_CLASS, "hashCode", "(" + "L" +
                PAYLOAD_INTERFACE + ";" + ")I", false);
        methodVisitor.visitInsn(IRETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();

        // toString()
        methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "toString", "()Ljava/lang/String;", null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitMethodInsn(INVOKESTATIC, HELPER_CLASS, "toString", "(" + "L" +
                PAYLOAD_INTERFACE + ";" + ")Ljava/lang/String;", false);
        methodVisitor.visitInsn(ARETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    /**
     * Only MUTABLE stores the argument; for FINAL and NONE the setter has an empty body and the
     * value is dropped.
     */
    private static void writeSetter(
            ClassWriter classWriter, String className, String methodName, String field, AccessMode accessMode) {
        MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, methodName, "(Ljava/lang/Object;)V", null,
                null);
        methodVisitor.visitCode();
        if (accessMode == AccessMode.MUTABLE) {
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitFieldInsn(PUTFIELD, className, field, OBJECT_DESCRIPTOR);
        }
        methodVisitor.visitInsn(RETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    /**
     * NONE returns null because no field was declared; FINAL and MUTABLE read the field.
     */
    private static void writeGetter(
            ClassWriter classWriter, String className, String methodName, String field, AccessMode accessMode) {
        MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, methodName, "()Ljava/lang/Object;", null,
                null);
        methodVisitor.visitCode();
        if (accessMode == AccessMode.NONE) {
            methodVisitor.visitInsn(ACONST_NULL);
        }
        else {
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitFieldInsn(GETFIELD, className, field, OBJECT_DESCRIPTOR);
        }
        methodVisitor.visitInsn(ARETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    /**
     * The delegate and type fields always exist and are final; the payload, data and data2 fields
     * depend on their modes.
     */
    private static void writeFields(ClassWriter classWriter, AccessMode data, AccessMode data2, AccessMode payload) {
        classWriter.visitField(ACC_PRIVATE | ACC_FINAL, DELEGATE_FIELD, OBJECT_DESCRIPTOR, null, null);
        writeField(classWriter, PAYLOAD_FIELD, payload);
        writeField(classWriter, DATA_FIELD, data);
        writeField(classWriter, DATA2_FIELD, data2);
        classWriter.visitField(ACC_PRIVATE | ACC_FINAL, TYPE_FIELD, "I", null, null);
    }

    private static void writeField(ClassWriter classWriter, String field, AccessMode accessMode) {
        if (accessMode != AccessMode.NONE) {
            classWriter.visitField(
                    ACC_PRIVATE | (accessMode == AccessMode.MUTABLE ? 0 : ACC_FINAL), field, OBJECT_DESCRIPTOR,
                    null, null
            );
        }
    }

    /**
     * Emits an override that loads the delegate, casts it to the wrapped type, reloads every
     * argument and calls the same method on it. The result is returned with the opcode that
     * matches the return type.
     */
    private static void writeDelegate(
            ClassWriter classWriter, boolean iface, String className, Type wrappedType, boolean nullCheck,
            Method method) {
        Type methodType = Type.getType(method);
        // ASM maps the return type to its return opcode: int, boolean, char, byte and short give
        // IRETURN, long gives LRETURN, float FRETURN, double DRETURN, references ARETURN and void
        // RETURN.
        int opcode = methodType.getReturnType().getOpcode(IRETURN);

        MethodVisitor methodVisitor = classWriter.visitMethod(
                ACC_PUBLIC, method.getName(), methodType.getDescriptor(), null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitFieldInsn(GETFIELD, className, DELEGATE_FIELD, OBJECT_DESCRIPTOR);

        if (nullCheck) {
            // return the type's default value when the delegate is null
            methodVisitor.visitInsn(DUP);
            Label returnLabel = new Label();
            methodVisitor.visitJumpInsn(IFNONNULL, returnLabel);
            pushDefaultValue(methodVisitor, opcode);
            methodVisitor.visitInsn(opcode);
            methodVisitor.visitLabel(returnLabel);
        }

        // The field is typed Object, so this cast is needed before the call; a delegate of another
        // type fails here with ClassCastException.
        methodVisitor.visitTypeInsn(CHECKCAST, wrappedType.getInternalName());
        loadArguments(methodVisitor, methodType);
        // Uses INVOKEINTERFACE with the interface flag for interfaces and INVOKEVIRTUAL for
        // classes; either way the delegate's implementation runs, not the proxy superclass's.
        methodVisitor.visitMethodInsn(
                iface ? INVOKEINTERFACE : INVOKEVIRTUAL, wrappedType.getInternalName(), method.getName(),
                methodType.getDescriptor(), iface);
        methodVisitor.visitInsn(opcode);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    /**
     * Pushes the zero value matching the return opcode, for example DCONST_0 for DRETURN. RETURN
     * matches no case, so a void method pushes nothing.
     */
    private static void pushDefaultValue(MethodVisitor methodVisitor, int opcode) {
        switch (opcode) {
            case IRETURN:
                methodVisitor.visitInsn(ICONST_0);
                break;
            case LRETURN:
                methodVisitor.visitInsn(LCONST_0);
                break;
            case FRETURN:
                methodVisitor.visitInsn(FCONST_0);
                break;
            case DRETURN:
                methodVisitor.visitInsn(DCONST_0);
                break;
            case ARETURN:
                methodVisitor.visitInsn(ACONST_NULL);
                break;
        }
    }

    private static void loadArguments(MethodVisitor methodVisitor, Type methodType) {
        // Slot 0 is this, and long and double take two slots; for (int, long, Object) the loads
        // are ILOAD 1, LLOAD 2, ALOAD 4.
        int index = 1;
        for (Type type: methodType.getArgumentTypes()) {
            methodVisitor.visitVarInsn(type.getOpcode(ILOAD), index);
            index += type.getSize();
        }
    }

    /**
     * Calls the superclass no-argument constructor, then stores the delegate from argument 1. It
     * stores the payload from argument 2 and the data from argument 3 when those fields exist, and
     * the type from argument 4. data2 is not passed here, so it starts null and changes only
     * through a MUTABLE setter.
     */
    private static void writeConstructor(
            ClassWriter classWriter, String className, String superName, AccessMode payload, AccessMode data) {
        MethodVisitor methodVisitor = classWriter.visitMethod(
                ACC_PUBLIC, CONSTRUCTOR, CONSTRUCTOR_DESCRIPTOR, null, null);
        methodVisitor.visitCode();
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitMethodInsn(INVOKESPECIAL, superName, CONSTRUCTOR, "()V", false);
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitVarInsn(ALOAD, 1);
        methodVisitor.visitFieldInsn(PUTFIELD, className, DELEGATE_FIELD, OBJECT_DESCRIPTOR);

        if (payload != AccessMode.NONE) {
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitFieldInsn(PUTFIELD, className, PAYLOAD_FIELD, OBJECT_DESCRIPTOR);
        }

        if (data != AccessMode.NONE) {
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 3);
            methodVisitor.visitFieldInsn(PUTFIELD, className, DATA_FIELD, OBJECT_DESCRIPTOR);
        }

        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitVarInsn(ILOAD, 4);
        methodVisitor.visitFieldInsn(PUTFIELD, className, TYPE_FIELD, "I");

        methodVisitor.visitInsn(RETURN);
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    /**
     * NONE declares no field, its getter returns null and its setter ignores the value. FINAL
     * declares a private final field that the setter never changes. MUTABLE declares a non-final
     * field whose setter stores.
     */
    public enum AccessMode {
        NONE,
        FINAL,
        MUTABLE
    }
}
