/*
 * Generates the bytecode of one public final class whose public static methods forward hook calls
 * to a probe object held in a static field named "probe". The constructor opens the class, each
 * addProbeMethod call adds one forwarding method, and finishClass closes the class and returns its
 * bytes, so finishClass must come last. For each method the TargetDefinition decides the return
 * type, the required order of leading parameters (return value or throwable, Class, context, this)
 * and which reference parameters are widened to Object. The generated code returns early when the
 * field is null and routes any throwable from the probe to its handleThrowable method.
 */
package com.zendeno.agent.probe.definition2;

import com.zendeno.agent.probe.model.ProbeType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ProbeGenerator {

    /**
     * Parameter descriptors are compared against these in checkPhaseArguments to enforce the
     * leading-parameter layout.
     */
    public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
    public static final String CLASS_DESCRIPTOR = "Ljava/lang/Class;";
    public static final String THROWABLE_DESCRIPTOR = "Ljava/lang/Throwable;";

    /**
     * Stored in internal form with '/' separators, as the GETSTATIC instructions on the "probe"
     * field expect.
     */
    protected final String className;
    protected final String probeClassName;
    private final String probeDescriptor;

    /**
     * One writer is shared by every addProbeMethod call, so each generated method lands in the
     * same class until finishClass ends it.
     */
    private final ClassWriter classWriter;

    protected ProbeGenerator(String className, String probeClassName) {
        this.className = className.replace('.', '/');
        this.probeClassName = probeClassName.replace('.', '/');

        probeDescriptor = "L" + this.probeClassName + ";";

        // COMPUTE_MAXS lets ASM compute stack and local sizes, which is why visitMaxs is called
        // with zeros; frames are not computed.
        classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Class file version 1.5 predates mandatory stack map frames, so the branches and handler
        // emitted below verify without COMPUTE_FRAMES.
        classWriter.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, this.className, null, Type.getInternalName(Object.class), null);
        // Every generated method reads this field on entry and after a throwable is caught.
        classWriter.visitField(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                "probe",
                probeDescriptor,
                null,
                null
        );
    }

    /**
     * After this the writer is closed, so no further addProbeMethod call can add to the returned
     * class.
     */
    protected byte[] finishClass() {
        classWriter.visitEnd();
        return classWriter.toByteArray();
    }

    /**
     * Checks the probe method against the definition for the phase, then emits a static method
     * named phase prefix + target name (+ "_" + constant) whose parameters are the probe method's,
     * reference types widened where the definition allows. DefinitionException is rethrown with
     * the phase added.
     */
    public void addProbeMethod(Method probeMethod, String targetName, Object constant, HookPhase phase, TargetDefinition definition) throws IOException {
        try {
            // A constant the phase does not pass is folded into the name instead: target "open"
            // with constant 2 becomes "open_2" and no constant is pushed.
            if (constant != null && !definition.passesConstant(phase)) {
                targetName = targetName + "_" + constant;
                constant = null;
            }

            // The probe method's own parameters; when a constant is passed, its first parameter
            // receives it and is dropped from the generated descriptor.
            List<Type> targetParameterTypes = Arrays.asList(Type.getArgumentTypes(probeMethod));
            int replacementIndex = -1;
            boolean returnThis = false;
            Type returnType = Type.VOID_TYPE;
            // Enter replacement: definition.replacementIndex counts within the enter types, so the
            // leading context, Class and this arguments are added; e.g. index 1 with context and
            // Class gives 3.
            if (definition.replacementIndex > -1 && phase == HookPhase.ENTER) {
                if (!probeMethod.getReturnType().equals(Object.class)) {
                    throw new DefinitionException("target method with replacement parameter must return Object");
                }
                replacementIndex = definition.replacementIndex;
                replacementIndex += definition.usesContext(phase) ? 1 : 0;
                replacementIndex += definition.hasClassObject(phase) ? 1 : 0;
                replacementIndex += definition.thisForEnter ? 1 : 0;
                returnType = Type.getType(Object.class);
            } else if (definition.replaceReturn && phase == HookPhase.EXIT) {
                if (!probeMethod.getReturnType().equals(Object.class)) {
                    throw new DefinitionException("target method with return replacement must return Object");
                }
                returnThis = true;
                returnType = Type.getType(Object.class);
            } else if (phase == HookPhase.PATCH && definition.replacementIndex > -1) {
                replacementIndex = definition.replacementIndex;
                replacementIndex += definition.usesContext(phase) ? 1 : 0;
                returnType = targetParameterTypes.get(replacementIndex);
                if (!Type.getReturnType(probeMethod).equals(returnType)) {
                    throw new DefinitionException("target method must return " + returnType);
                }
            } else {
                // Every other case forwards only, so a probe method returning a value is rejected.
                if (!probeMethod.getReturnType().equals(void.class)) {
                    throw new DefinitionException("target method must return void");
                }
            }

            // The passed constant occupies the probe method's first parameter, so only the rest
            // become parameters of the generated method.
            ArgumentInfo[] arguments = toArgumentInfos(
                    constant == null ? targetParameterTypes : targetParameterTypes.subList(1, targetParameterTypes.size()),
                    phase, definition);

            checkPhaseArguments(phase, definition, arguments);

            String descriptor = buildDescriptor(arguments, returnType);

            // The name ends with "_" + constant in both constant cases, either folded above or
            // added here.
            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                    phase.getMethodPrefix() + targetName + (constant == null ? "" : "_" + constant),
                    descriptor,
                    null,
                    null);

            methodVisitor.visitCode();

            // without a probe instance the method returns right away
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, className, "probe", probeDescriptor);
            Label notNull = new Label();
            Label exceptionHandler = new Label();
            // The duplicate is consumed by the null check; the other copy stays on the stack as
            // the receiver of the probe call.
            methodVisitor.visitInsn(Opcodes.DUP);
            methodVisitor.visitJumpInsn(Opcodes.IFNONNULL, notNull);
            // On null the leftover null on the operand stack is discarded by the return; a
            // replacement value is handed back unchanged.
            emitReturn(methodVisitor, replacementIndex, returnThis, returnType);

            methodVisitor.visitLabel(notNull);
            // Pushed before the arguments because it fills the probe method's first parameter.
            if (constant != null) {
                methodVisitor.visitLdcInsn(constant);
            }
            // Slots advance by type size: parameters (int, long, Object) load from slots 0, 1 and
            // 3.
            int localIndex = 0;
            for (ArgumentInfo argument : arguments) {
                methodVisitor.visitVarInsn(argument.targetType.getOpcode(Opcodes.ILOAD), localIndex);
                // A widened parameter arrives as Object and is cast back to the type the probe
                // method declares.
                if (!argument.targetType.equals(argument.probeType)) {
                    methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, argument.probeType.getInternalName());
                }
                localIndex += argument.targetType.getSize();
            }
            Class<?> probeMethodOwner = probeMethod.getDeclaringClass();
            // The last argument of visitMethodInsn must match the owner's interface flag or the
            // call fails to link.
            int invokeCode = probeMethodOwner.isInterface() ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
            methodVisitor.visitMethodInsn(invokeCode,
                    probeMethodOwner.getName().replace('.', '/'),
                    probeMethod.getName(),
                    Type.getType(probeMethod).getDescriptor(), probeMethodOwner.isInterface());

            // The probe's result is returned directly; for a void type this emits a plain RETURN.
            methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            methodVisitor.visitLabel(exceptionHandler);

            // anything thrown by the probe is passed to its handleThrowable method
            methodVisitor.visitTryCatchBlock(notNull, exceptionHandler, exceptionHandler, null);

            // The caught throwable is on the stack; the probe is loaded and swapped beneath it to
            // form receiver and argument for handleThrowable.
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, className, "probe", probeDescriptor);
            methodVisitor.visitInsn(Opcodes.SWAP);
            methodVisitor.visitMethodInsn(invokeCode, probeMethodOwner.getName().replace('.', '/'),
                    "handleThrowable",
                    "(Ljava/lang/Throwable;)V",
                    probeMethodOwner.isInterface());
            // The handler range stops at the handler label, so a throwable from handleThrowable
            // itself is not caught here and propagates.
            emitReturn(methodVisitor, replacementIndex, returnThis, returnType);
            methodVisitor.visitMaxs(0, 0);
            methodVisitor.visitEnd();
        } catch (DefinitionException e) {
            e.addContext(phase.toString());
            throw e;
        }
    }

    /**
     * Emits the same fallback return used when the probe is null and after a caught throwable: the
     * replacement local, local 0, or nothing, followed by the return opcode of returnType.
     */
    private void emitReturn(MethodVisitor methodVisitor, int replacementIndex, boolean returnThis, Type returnType) {
        if (replacementIndex > -1) {
            methodVisitor.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), replacementIndex);
        } else if (returnThis) {
            methodVisitor.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), 0);
        }

        methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
    }

    /**
     * Expected count is leading parameters + typed parameters + one trailing additional parameter;
     * only the typed ones are compared. E.g. enter with Class, context, this, two types and an
     * additional parameter needs 6 arguments.
     */
    private static void checkArguments(ProbeType[] expectedTypes, int additionalParameters, ArgumentInfo[] actualTypes, boolean hasAdditionalParameter) {
        int expectedArguments = additionalParameters + expectedTypes.length + (hasAdditionalParameter ? 1 : 0);
        if (actualTypes.length != expectedArguments) {
            throw new DefinitionException("wrong argument count (actual: " + actualTypes.length + ", expected: " + expectedArguments + ") " + hasAdditionalParameter + ", , " + additionalParameters + ", " + Arrays.toString(expectedTypes));
        }

        for (int i = 0; i < expectedTypes.length; i++) {
            if (!actualTypes[additionalParameters + i].targetType.getDescriptor().equals(expectedTypes[i].getDescriptor())) {
                throw new DefinitionException("wrong argument at " + i + " (" + actualTypes[additionalParameters + i].targetType.getDescriptor() + ", " + expectedTypes[i].getDescriptor() + ")");
            }
        }
    }

    /**
     * Each phase fixes the order of the leading arguments; any phase other than EXCEPTION and
     * ENTER, PATCH included, takes the default layout.
     */
    private static void checkPhaseArguments(HookPhase phase, TargetDefinition definition, ArgumentInfo[] argumentInfos) {
        int offset = definition.usesContext(phase) ? 1 : 0;
        int classArgs = definition.hasClassObject(phase) ? 1 : 0;
        switch (phase) {
            // Exception layout: throwable, Class, context, this, then the additional parameter; no
            // typed parameters.
            case EXCEPTION:
                int exceptionParameters = definition.hasWithThrowable() ? 1 : 0;
                checkArguments(new ProbeType[0], exceptionParameters + classArgs + offset + (definition.isThisForException() ? 1 : 0), argumentInfos, definition.usedAdditionalIndex);
                if (exceptionParameters > 0) {
                    if (!argumentInfos[0].targetType.getDescriptor().equals(THROWABLE_DESCRIPTOR)) {
                        throw new DefinitionException("first exception argument must be a throwable");
                    }
                }
                if (definition.hasClassObject(phase)) {
                    if (!argumentInfos[exceptionParameters].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new DefinitionException("exit argument " + exceptionParameters + " must be a class");
                    }
                }
                if (definition.usesContext(phase)) {
                    if (!argumentInfos[exceptionParameters + classArgs].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("exception argument " + (exceptionParameters + classArgs) + " must be an object");
                    }
                }
                if (definition.isThisForException()) {
                    if (!argumentInfos[exceptionParameters + classArgs + offset].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("exception argument " + (exceptionParameters + classArgs + offset) + " must be an object");
                    }
                }
                break;
            // Exit layout: return value (absent when getReturnType() is null), Class, context,
            // this, then the exit types.
            default:
                int returnParameters = definition.getReturnType() != null ? 1 : 0;
                checkArguments(definition.getExitTypes(), returnParameters + classArgs + offset + (definition.isThisForExit() ? 1 : 0), argumentInfos, definition.usedAdditionalIndex);
                if (returnParameters > 0) {
                    if (!argumentInfos[0].targetType.getDescriptor().equals(definition.getReturnType().getDescriptor())) {
                        throw new DefinitionException("first exit argument must be an " + definition.getReturnType());
                    }
                }
                if (definition.hasClassObject(phase)) {
                    if (!argumentInfos[returnParameters].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new DefinitionException("exit argument " + returnParameters + " must be a class");
                    }
                }
                if (definition.usesContext(phase)) {
                    if (!argumentInfos[returnParameters + classArgs].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("exit argument " + (returnParameters + classArgs) + " must be an object " + argumentInfos[returnParameters + classArgs].targetType.getDescriptor());
                    }
                }
                if (definition.isThisForExit()) {
                    if (!argumentInfos[returnParameters + classArgs + offset].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("exit argument " + (returnParameters + classArgs + offset) + " must be an object");
                    }
                }
                break;
            // Enter layout: Class, context, this, then the enter types; no return value leads
            // here.
            case ENTER:
                checkArguments(definition.getEnterTypes(), (definition.thisForEnter ? 1 : 0) + classArgs + offset, argumentInfos, definition.usedAdditionalIndex);
                if (definition.hasClassObject(phase)) {
                    if (!argumentInfos[0].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new DefinitionException("first enter argument must be a class");
                    }
                }
                if (definition.usesContext(phase)) {
                    if (!argumentInfos[classArgs].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("argument " +  classArgs + " must be an object");
                    }
                }
                if (definition.thisForEnter) {
                    if (!argumentInfos[classArgs + offset].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new DefinitionException("enter argument " + (classArgs + offset)  + " must be an object");
                    }
                }
        }
    }

    /**
     * The descriptor uses the possibly widened target types, so callers may pass Object where the
     * probe expects a narrower type.
     */
    private static String buildDescriptor(ArgumentInfo[] argumentInfos, Type returnType) {
        StringBuilder methodDescriptor = new StringBuilder();
        methodDescriptor.append("(");
        for (ArgumentInfo argumentInfo : argumentInfos) {
            methodDescriptor.append(argumentInfo.targetType.getDescriptor());
        }
        methodDescriptor.append(")");
        methodDescriptor.append(returnType.getDescriptor());
        return methodDescriptor.toString();
    }

    /**
     * Marks which parameters may be widened to Object; parameters in a leading Class or throwable
     * position keep their exact type so the descriptor checks can still match them.
     */
    private static ArgumentInfo[] toArgumentInfos(List<Type> targetParameterTypes, HookPhase phase, TargetDefinition definition) {
        ArgumentInfo[] arguments = new ArgumentInfo[targetParameterTypes.size()];

        int offset = definition.hasClassObject(phase) ? 1 : 0;
        boolean objectParameter = !definition.hasClassObject(phase);
        for (int i = 0; i < targetParameterTypes.size(); i++) {
            switch (phase) {
                case ENTER:
                    arguments[i] = new ArgumentInfo(targetParameterTypes.get(i), i >= offset);
                    break;
                default:
                    boolean classArgument = !objectParameter && targetParameterTypes.get(i).getDescriptor().equals(CLASS_DESCRIPTOR);
                    // With a Class argument the first parameter is widened unless it is the Class,
                    // then widening resumes after the Class: (String, Class, String) gives
                    // (Object, Class, Object).
                    arguments[i] = new ArgumentInfo(targetParameterTypes.get(i), (!classArgument && i == 0) || objectParameter);
                    if (!objectParameter) objectParameter = classArgument;
                    break;
                case EXCEPTION:
                    // Skips the Class and the throwable at the front; later reference parameters
                    // are widened.
                    arguments[i] = new ArgumentInfo(targetParameterTypes.get(i), i >= offset + (definition.withThrowable ? 1 : 0));
                    break;
                case PATCH:
                    offset = definition.usesContext(phase) ? 1 : 0;
                    // The context at position 0 is widened; the rest are widened only where the
                    // matching exit type, shifted past the context, is OBJECT.
                    arguments[i] = new ArgumentInfo(targetParameterTypes.get(i), (i == 0 && definition.usesContext(phase) || definition.exitTypes[i - offset] == ProbeType.OBJECT));
                    break;
            }
        }
        return arguments;
    }

    /**
     * probeType is the probe method's parameter type; targetType is what the generated method
     * declares, the two differing only when a widening applies.
     */
    private static class ArgumentInfo {
        public ArgumentInfo(Type probeType, boolean objectParameterIfArray) {
            this.probeType = probeType;
            // Object itself, primitives and unflagged parameters keep their type, so no CHECKCAST
            // is emitted for them.
            if (objectParameterIfArray && (probeType.getSort() == Type.ARRAY || probeType.getSort() == Type.OBJECT) && !probeType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                this.targetType = Type.getType(Object.class);
            } else {
                this.targetType = probeType;
            }
        }

        Type probeType;
        Type targetType;

        @Override
        public String toString() {
            return "ArgumentInfo{" +
                    "probeType=" + probeType +
                    ", targetType=" + targetType +
                    '}';
        }
    }
}
