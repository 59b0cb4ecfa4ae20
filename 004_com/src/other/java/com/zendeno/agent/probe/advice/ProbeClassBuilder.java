/*
 * Builds, with ASM, a Java 5 class whose public static field probe holds an advice object, and
 * adds one static bridge method to it per generateAdvice call. Each bridge reads probe and returns
 * a fallback when it is null; otherwise it loads its own parameters, casting erased ones back to
 * the advice method's types, and invokes the advice method. Any Throwable is handed to the probe's
 * handleThrowable and the fallback is returned. Before emitting, generateAdvice checks the advice
 * method's return type and parameter layout against the TargetDefinition and HookPoint, throwing
 * InstrumentationException tagged with the hook point; toBytes must be called last.
 */
package com.zendeno.agent.probe.advice;

import com.zendeno.agent.probe.codegen.TypeDescriptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * One instance accumulates every bridge method in a single shared ClassWriter, so all
 * generateAdvice calls must precede toBytes.
 */
public class ProbeClassBuilder {
    public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
    public static final String CLASS_DESCRIPTOR = "Ljava/lang/Class;";
    public static final String THROWABLE_DESCRIPTOR = "Ljava/lang/Throwable;";

    /**
     * Both are kept in internal form with slashes, as ASM expects for owner and type names.
     */
    protected final String ownerName, adviceClassName;
    private final String probeTypeDescriptor;
    private final ClassWriter writer;

    /**
     * construct an empty writer, init the probe class
     *
     * @param ownerName the declaration name of the generated class
     * @param adviceClassName the name of the probe class
     */
    protected ProbeClassBuilder(String ownerName, String adviceClassName) {
        // convert to internal names
        this.ownerName = ownerName.replace('.', '/');
        this.adviceClassName = adviceClassName.replace('.', '/');
        // Field descriptor of the probe field, e.g. "com/x/Advice" becomes "Lcom/x/Advice;".
        probeTypeDescriptor = "L" + this.adviceClassName + ";";
        // COMPUTE_MAXS lets ASM compute max stack and locals, which is why the bridges call
        // visitMaxs(0, 0); a Java 5 class file needs no stack map frames.
        writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(
                Opcodes.V1_5,
                Opcodes.V1_5,
                this.ownerName,
                null,
                "java/lang/Object",
                null
        );
        // Every bridge reads this static field on entry, so until it is assigned the bridges
        // return their fallback without calling the advice.
        writer.visitField(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                "probe", probeTypeDescriptor,
                null,
                null
        );
    }

    /**
     * Wrap up and return the result.
     * @return byte code
     */
    protected byte[] toBytes() {
        // After visitEnd the writer accepts no further methods, so this is the last call on a
        // builder.
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * add a method, depending on the values of target, the signature of method may differ in certain aspects
     *
     * @param method advice method
     * @param key suffix of the generated method name
     * @param id optional identifier, appended to the method name and passed to the probe
     * @param hp the point where probe is applied
     * @param target definition of the target
     */
    public void generateAdvice(Method method, String key, Object id, HookPoint hp, TargetDefinition target) throws IOException {
        try {
            List<Type> methodArgs = Arrays.asList(Type.getArgumentTypes(method));
            int replacementIndex = -1;
            boolean replaceReturn = false;
            Type probeReturnType = Type.VOID_TYPE;
            // Choosing the branch fixes probeReturnType: it is non-void only when a replacement
            // index or replaceReturn is set, so emitReturnValue always has a value to load for a
            // typed return.
            if (target.replacementIndex > -1 && hp == HookPoint.ENTER) {
                // we are going to return the parameter at replacementIndex
                if (!method.getReturnType().equals(Object.class)) {
                    throw new InstrumentationException("target method with replacement parameter must return Object");
                }
                // Shifts the spec's replacement index by two to get the local slot that the
                // fallback return loads.
                replacementIndex = target.replacementIndex + 2;
                probeReturnType =  Type.getType(Object.class);
            } else if (target.replaceReturn && hp == HookPoint.EXIT) {
                if (!method.getReturnType().equals(Object.class)) {
                    throw new InstrumentationException("target method with return replacement must return Object");
                }
                replaceReturn = true;
                // method return Object in both cases
                probeReturnType =  Type.getType(Object.class);
            } else if (hp == HookPoint.PATCH && target.replacementIndex > -1) {
                replacementIndex = target.replacementIndex + 1;
                // For PATCH, the advice parameter at target.replacementIndex + 1 defines the
                // return type, and the advice method must return exactly that type.
                probeReturnType = methodArgs.get(replacementIndex);
                if (!Type.getReturnType(method).equals(probeReturnType)) {
                    throw new InstrumentationException("target method must return " + probeReturnType);
                }
            } else {
                if (!method.getReturnType().equals(void.class)) {
                    throw new InstrumentationException("target method must return void");
                }
            }
            // When an id is given, the advice method's first parameter receives it as a constant
            // (see the LDC below), so the generated bridge's own parameters leave it out.
            ArgumentInfo[] args = wrapArguments(
                    // id is included
                    id == null ? methodArgs : methodArgs.subList(1, methodArgs.size()),
                    hp,
                    !probeReturnType.equals(Type.VOID_TYPE)
            );
            // Validation runs before visitMethod, so a rejected advice method adds nothing to the
            // class.
            validateHookArguments(hp, target, args);
            MethodVisitor mv = writer.visitMethod(
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                    hp.prefix() + key + (id == null ? "" : "_" + id),
                    buildMethodDescriptor(args, probeReturnType  ),
                    null, null
            );
            mv.visitCode();

            // load the probe; if it is null, return without calling it
            mv.visitFieldInsn(
                    Opcodes.GETSTATIC,
                    ownerName,
                    "probe",
                    probeTypeDescriptor
            );
            // beginning of try-catch probe call
            Label tryStart = new Label();
            Label catchEnd = new Label();
            // duplicate probe so that one copy remains for the method call
            mv.visitInsn(Opcodes.DUP);
            // DUP keeps one probe reference for the call while IFNONNULL consumes the other; a
            // null probe falls through to the fallback return.
            mv.visitJumpInsn(Opcodes.IFNONNULL, tryStart);

                // if null, return, do nothing
                emitReturnValue(mv, replacementIndex, replaceReturn, probeReturnType);

                // The protected region starts here, after the null check, and covers argument
                // loading and the advice call.
                mv.visitLabel(tryStart);
                // stack contains the probe

                if (id != null) {
                    // push id onto stack
                    mv.visitLdcInsn(id);
                    // id and probe are on stack
                }

                // push all arguments onto stack from the right slots
                int slotId = 0;
                // Slots accumulate by type size because long and double take two; a static bridge
                // starts at slot 0. Example: parameters (J, Object) are read from slots 0 and 2.
                for (ArgumentInfo a : args) {
                    mv.visitVarInsn(a.erasedType.getOpcode(Opcodes.ILOAD), slotId);
                    // An erased parameter arrives as Object in the bridge descriptor, so it is
                    // cast back to the advice method's declared type before the call.
                    if (!a.erasedType.equals(a.sourceType)) {
                        mv.visitTypeInsn(Opcodes.CHECKCAST, a.sourceType.getInternalName());
                    }
                    // add their size to slotNumber
                    slotId += a.erasedType.getSize();
                }

                // call probe method
                Class<?> cls = method.getDeclaringClass();
                // The invoke opcode and the interface flag must both match whether the advice
                // method is declared on an interface.
                int opcode = cls.isInterface() ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
                mv.visitMethodInsn(
                        opcode,
                        cls.getName().replace('.', '/'),
                        method.getName(),
                        Type.getType(method).getDescriptor(),
                        cls.isInterface()
                );

                // return the probe method's result
            mv.visitInsn(
                    probeReturnType.getOpcode(Opcodes.IRETURN)
            );

            // end of try
            mv.visitLabel(catchEnd);
            // A null catch type catches every Throwable; the handler label sits after the return
            // instruction, so it is reached only by an exception.
            mv.visitTryCatchBlock(
                tryStart,
                catchEnd,
                catchEnd,
                null
            );

            // catch
            mv.visitFieldInsn(
                    Opcodes.GETSTATIC,
                    ownerName,
                    "probe",
                    probeTypeDescriptor
            );
            // The handler starts with the Throwable on the stack; loading probe and swapping puts
            // the receiver below the argument for handleThrowable.
            mv.visitInsn(Opcodes.SWAP);
            mv.visitMethodInsn(
                    opcode,
                    cls.getName().replace('.', '/'),
                    "handleThrowable",
                    "(Ljava/lang/Throwable;)V",
                    cls.isInterface()
            );
            // After the error is reported, the bridge returns the same fallback as the null-probe
            // path.
            emitReturnValue(mv, replacementIndex, replaceReturn, probeReturnType);

            mv.visitMaxs(0, 0);
            mv.visitEnd();
        } catch (InstrumentationException e) {
            // The hook point name becomes the context, so getMessage reads e.g. "... for fooENTER
            // in Bar" once class and method names are set.
            e.setContext(hp.toString());
            throw e;
        }
    }

    /**
     * Fallback return: with a replacement index it returns that parameter, with replaceReturn it
     * returns slot 0 (the first bridge parameter), otherwise plain RETURN for void.
     */
    private void emitReturnValue(MethodVisitor mv, int replacementIndex, boolean replaceReturn, Type returnType) {
        if (replacementIndex > -1) {
            // return the replacement parameter
            mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), replacementIndex);
        } else if (replaceReturn) {
            mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), 0);
        }
        mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
    }

    /**
     * validate argument numbers and types
     *
     * @param expectedTypes types expected after the fixed leading parameters
     * @param offset number of fixed leading parameters
     * @param args the actual arguments of the advice method
     * @param passThis whether an additional instance parameter is expected
     * @param replacement whether a trailing Class parameter for the replacement is expected
     */
    private static void validateArguments(
            TypeDescriptor[] expectedTypes,
            int offset,
            ArgumentInfo[] args,
            boolean passThis,
            boolean replacement
    ) {
        // compute count of arguments that the advice method should have
        int argCount = offset + expectedTypes.length + (passThis ? 1 : 0) + (replacement ? 1 : 0);

        // Expected count adds the fixed leading parameters, the typed parameters, an optional
        // extra instance and an optional trailing Class. Example: offset 3, two types, passThis
        // and replacement gives 7.
        if (args.length != argCount) {
            throw new InstrumentationException(
                    "wrong argument count (" + args.length + ", " + argCount + ")"
            );
        }

        for (int i = 0; i < expectedTypes.length; i++) {
            // Typed parameters are compared by erased descriptor, so any reference parameter
            // matches the Object descriptor after erasure.
            if (!args[i + offset].erasedType.getDescriptor().equals(expectedTypes[i].getDescriptor())) {
                throw new InstrumentationException(
                        "wrong argument at " + i + " (" + args[i + offset].erasedType.getDescriptor() + ", " + expectedTypes[i].getDescriptor() + ")");
            }
        }

        // with a replacement, the last parameter must be a Class
        ArgumentInfo last = args[args.length - 1];
        // Both the erased and the source type must be Class, which relies on wrapArguments leaving
        // that last parameter unerased.
        if (replacement && !(last.erasedType.getDescriptor().equals(CLASS_DESCRIPTOR) && last.sourceType.getDescriptor().equals(CLASS_DESCRIPTOR))) {
            throw new InstrumentationException(
                    "last parameter for replacement must be java.lang.Class");
        }
    }


    private static void validateHookArguments(HookPoint hp, TargetDefinition target, ArgumentInfo[] args) {
        // Here id is 1 when an instance parameter is passed and shifts the later fixed positions
        // by one.
        int id = target.passInstance ? 1 : 0;
        switch (hp) {
            case EXCEPTION:
                // Exception layout: Throwable, Class, optional instance Object, optional this
                // Object, then the exit types.
                validateArguments(
                        target.getExitTypes(),
                        2 + (target.isPassThisForExit() ? 1 : 0) + id,
                        args,
                        target.passThisForEnter,
                        false
                );
                if (!args[0].erasedType.getDescriptor().equals(THROWABLE_DESCRIPTOR)) {
                    throw new InstrumentationException("first exception argument must be a throwable");
                }
                if (!args[1].erasedType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new InstrumentationException("second exception argument must be a class");
                }
                if (target.passInstance) {
                    if (!args[2].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new InstrumentationException("third exception argument must be an object");
                    }
                }
                if (target.isPassThisForExit()) {
                    if (!args[2 + id].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new InstrumentationException("exception argument " + (2 + id) + " must be an object");
                    }
                }
                break;
            case ENTER:
                // Enter layout: Class, optional instance Object, an Object, then the enter types,
                // an optional extra instance and, with a replacement, a trailing Class.
                validateArguments(
                        target.getEnterTypes(),
                        2 + id,
                        args,
                        target.passThisForEnter,
                        target.replacementIndex > -1
                );
                if (!args[0].erasedType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new InstrumentationException("first enter argument must be a class");
                }
                if (target.passInstance) {
                    if (!args[1].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new InstrumentationException("second enter argument must be an object");
                    }
                }
                if (!args[1 + id].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new InstrumentationException("enter argument " + (1 + id) + " must be an object");
                }
                break;
            default:
                // Exit layout: optional return value, Class, optional instance, optional this,
                // then the exit types. Example: return value, instance and this all present gives
                // offset 4, with Class at index 1.
                int rvAdd = target.getReturnType() != null ? 1 : 0;
                validateArguments(
                        target.getExitTypes(),
                        // if passThisForExit, add 1; if there is a returnType, add 1
                        rvAdd + 1 + (target.isPassThisForExit() ? 1 : 0) + id,
                        args,
                        target.passThisForEnter,
                        target.replaceReturn && hp == HookPoint.EXIT
                );
                if (rvAdd > 0 && !args[0].erasedType.getDescriptor().equals(target.getReturnType().getDescriptor())) {
                    throw new InstrumentationException("first exit argument must be an " + target.getReturnType());
                }
                if (!args[rvAdd].erasedType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new InstrumentationException("exit argument " + rvAdd + " must be a class");
                }
                if (target.passInstance) {
                    if (!args[rvAdd + 1].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new InstrumentationException("exit argument " + (rvAdd + 1) + " must be an object");
                    }
                }
                if (target.isPassThisForExit()) {
                    if (!args[rvAdd + id + 1].erasedType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new InstrumentationException("exit argument " + (rvAdd + id + 1) + " must be an object");
                    }
                }
                break;
        }
    }


    private static String buildMethodDescriptor(
            ArgumentInfo[] args,
            Type returnType  // target return type
    ) {
        // build descriptor string
        StringBuilder descriptor = new StringBuilder();
        // start of args
        descriptor.append("(");
        // args
        for (ArgumentInfo a : args) {
            // The descriptor uses erased types, e.g.
            // "(Ljava/lang/Class;Ljava/lang/Object;I)Ljava/lang/Object;", so callers may pass
            // plain Object for erased parameters.
            descriptor.append(a.erasedType.getDescriptor());
        }
        // end of args
        descriptor.append(")");
        // return type of target
        descriptor.append(returnType.getDescriptor());
        // end of descriptor
        return descriptor.toString();
    }

    private static ArgumentInfo[] wrapArguments(
            List<Type> types,
            HookPoint hp,
            boolean hasReturnType
    ) {
        ArgumentInfo[] ret = new ArgumentInfo[types.size()];
        boolean seenInstance = false;
        for (int i = 0; i < types.size(); i++) {
            switch (hp) {
                case ENTER:
                    // On enter, only the leading Class and, when a value is returned, the trailing
                    // Class stay unerased.
                    ret[i] = new ArgumentInfo(types.get(i), i > 0 && (!hasReturnType || i < types.size() - 1));
                    break;
                case EXCEPTION:
                    // On exception, the Throwable and Class in the first two positions keep their
                    // types.
                    ret[i] = new ArgumentInfo(types.get(i), i > 1);
                    break;
                default:
                    // Otherwise a parameter is erased if it is first and not a Class, or if it
                    // comes after the first Class; a trailing return value is never erased.
                    // Example: [String, Class, Object, int] gives Object, Class, Object, int.
                    boolean seenClass = !seenInstance && types.get(i).getDescriptor().equals(CLASS_DESCRIPTOR);
                    boolean isReturnValue = hasReturnType && i == types.size() - 1;
                    ret[i] = new ArgumentInfo(
                            types.get(i),
                            !isReturnValue && (!seenClass && i == 0 || seenInstance)
                    );
                    if (!seenInstance) {
                        seenInstance = seenClass;
                    }
                    break;
            }
        }
        return ret;
    }


    private static class ArgumentInfo {
        Type sourceType, erasedType;
        public ArgumentInfo(Type srcType, boolean erasedType) {
            this.sourceType = srcType;
            // Only reference and array types other than Object are erased to Object; primitives
            // and Object itself keep their type, so no cast is emitted for them.
            if (erasedType && (srcType.getSort() == Type.OBJECT || srcType.getSort() == Type.ARRAY) && !srcType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                this.erasedType = Type.getType(Object.class);
            } else {
                this.erasedType = srcType;
            }
        }
    }

}
