/*
 * Generates the bytes of a class named by targetClass that holds one field named probe of the
 * probe type and a set of static methods, one per generateProbe call, each forwarding its
 * arguments to a method of the probe. The constructor defines the class and field. generateProbe
 * checks a target Method against a TargetDefinition and the phase, widens reference arguments to
 * Object where wrapArguments decides, and emits the forwarding code with a fallback return and a
 * catch-all handler. toBytes finishes the class and belongs after the last generateProbe call.
 * Signature mismatches surface as a ProbeException tagged with the phase.
 */
package com.zendeno.agent.probe.target;

import com.zendeno.agent.bytecode.ClassEmitter;
import com.zendeno.agent.bytecode.JavaType;
import com.zendeno.agent.bytecode.Label;
import com.zendeno.agent.bytecode.MethodEmitter;
import com.zendeno.agent.probe.definition.ArgType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Emits the probe method
 */

public class ProbeBuilder {

    /**
     * Descriptor strings that validateArgTypes and checkArguments compare slot types against; the
     * comparison is always string equality on descriptors.
     */
    public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
    public static final String CLASS_DESCRIPTOR = "Ljava/lang/Class;";
    public static final String THROWABLE_DESCRIPTOR = "Ljava/lang/Throwable;";

    /**
     * Stored in internal form with slashes, so the same strings serve as owner names in emitted
     * instructions and inside probeDescriptor.
     */
    protected final String targetClass, probeClass;
    private final String probeDescriptor;
    private final ClassEmitter classWriter;


    protected ProbeBuilder(String targetClass, String probeClass) {
        this.targetClass = targetClass.replace('.', '/');
        this.probeClass = probeClass.replace('.', '/');
        // For a probe class a.b.P this yields La/b/P;.
        probeDescriptor = "L" + this.probeClass + ";";
        classWriter = new ClassEmitter(1);
        // The generated class extends java/lang/Object and carries one field named probe with
        // probeDescriptor as its type. The emitted methods read that field from targetClass by the
        // same name, so the two must stay in step.
        classWriter.defineClass(49, 49, this.targetClass, null, "java/lang/Object", null);
        classWriter.addField(9, "probe", probeDescriptor, (String) null, (Object) null);
    }

    protected byte[] toBytes() {
        // The writer is finished first and then serialized; generate all probes before calling
        // this.
        classWriter.finish();
        return classWriter.toByteArray();
    }

    /**
     * Adds a static method to the generated class that loads the probe instance and, if it is set, passes the
     * arguments to the target method. A throwable raised by that call is passed to handleThrowable of the probe.
     *
     * @param method     the target method that is called on the probe instance
     * @param uid        appended to the phase prefix to form the method name
     * @param classLabel a constant pushed before the arguments and appended to the method name, or null
     * @param phase      the probe phase for which the method should be emitted
     * @param targetDef  the target definition the arguments are checked against
     */

    public void generateProbe(Method method, String uid, Object classLabel, ProbePhase phase, TargetDefinition targetDef) throws IOException {
        try {
            // Despite the name, this list holds only the target method's argument types; the
            // return type is read from method separately.
            final List<JavaType> argsAndReturn = Arrays.asList(JavaType.getMethodArgumentTypes(method));
            // replaceJvmParamIndex is the local that emitReturn returns when the probe is unset or
            // throws, -1 for none; emitReceiverReplaceInstruction makes emitReturn return local 0
            // instead.
            int replaceJvmParamIndex = -1;
            boolean emitReceiverReplaceInstruction = false;
            JavaType returnValueType = JavaType.VOID_TYPE;
            if (targetDef.replaceParamIndex > -1 && phase == ProbePhase.ENTER) {
                // Enter probes can replace parameter values, the method must have a parameter for the replacement value
                // and return Object.
                if (!method.getReturnType().equals(Object.class)) {
                    throw new ProbeException("target method with replacement parameter must return Object");
                }
                // Adds 2 to the replaced position, so position 1 becomes local 3; local indices
                // here count one per slot.
                replaceJvmParamIndex = targetDef.replaceParamIndex + 2;
                returnValueType = JavaType.getType(Object.class);
            } else if (targetDef.returnReplaced && phase == ProbePhase.EXIT) {
                // The result of this call is used as the return value
                if (!method.getReturnType().equals(Object.class)) {
                    throw new ProbeException("target method with return replacement must return Object");
                }
                // The fallback then returns local 0, which is the first exit argument and, when
                // the definition has a return type, the original return value.
                emitReceiverReplaceInstruction = true;
                returnValueType = JavaType.getType(Object.class);
            } else if (phase == ProbePhase.PATCH && targetDef.replaceParamIndex > -1) {
                // In patch mode, the replaced parameter is returned
                replaceJvmParamIndex = targetDef.replaceParamIndex + 1;
                returnValueType = argsAndReturn.get(replaceJvmParamIndex);
                if (!JavaType.getMethodReturnType(method).equals(returnValueType)) {
                    throw new ProbeException("target method must return " + returnValueType);
                }
            } else if (!method.getReturnType().equals(Void.TYPE)) {
                throw new ProbeException("target method must return void");
            }

            // A given class label is pushed as a constant in place of the first target argument,
            // so that argument is dropped from the generated signature. The third argument makes
            // wrapArguments keep the last slot unwidened outside the exception phase.
            final ArgSlot[] sordedArgs = wrapArguments(classLabel == null
                ? argsAndReturn
                : argsAndReturn.subList(1, argsAndReturn.size()), phase, !returnValueType.equals(JavaType.VOID_TYPE));
            // Validation runs on the widened slots, so the checks see Object wherever
            // wrapArguments widened a reference type.
            validateArgTypes(phase, targetDef, sordedArgs);

            // The name is prefix plus uid, plus an underscore and the label's string form when a
            // label is given; uid 7 with label X gives the prefix followed by 7_X. The descriptor
            // uses stack types, so widened parameters appear as Object.
            MethodEmitter then = classWriter.addMethod(
                9,
                phase.getMethodPrefix() + uid + (classLabel == null ? "" : "_" + classLabel),
                buildDescriptor(sordedArgs, returnValueType),
                null,
                null);
            then.beginCode();

            // The probe value loaded here becomes the receiver of the call emitted after exitCall.
            then.emitFieldInsn(178, targetClass, "probe", probeDescriptor);

            final Label exitCall = new Label();
            final Label catchLabel = new Label();

            // return right away if the probe is not set
            then.emitInsn(89);
            // The jump goes to exitCall when the probe is set, so exitCall, despite its name,
            // starts the call path and the return emitted next runs only for an unset probe.
            then.emitJumpInsn(199, exitCall);
            // The unset path returns the same fallback as the exception handler, so callers get
            // the replaced or original value either way.
            emitReturn(then, replaceJvmParamIndex, emitReceiverReplaceInstruction, returnValueType);

            then.placeLabel(exitCall);

            if (classLabel != null) {
                then.emitConstant(classLabel); // push the class label before the arguments
            }

            // argSlotIndex advances by each stack type's size, keeping locals aligned when long or
            // double arguments take two slots. Each widened slot gets a type instruction naming
            // its declared type so the value matches the target parameter.
            int argSlotIndex = 0;
            for (ArgSlot sordedArg : sordedArgs) {
                then.emitVarInsn(sordedArg.stackType.getOpcode(21), argSlotIndex);
                if (!sordedArg.stackType.equals(sordedArg.declaredType)) {
                    then.emitTypeInsn(192, sordedArg.declaredType.getInternalName());
                }
                argSlotIndex += sordedArg.stackType.getSize();
            }

            final Class clazz = method.getDeclaringClass();
            // The opcode and the last flag both follow whether the declaring class is an
            // interface. The owner is the declaring class, and the descriptor is the target
            // method's own, not the widened one.
            final int invokeCode = clazz.isInterface() ? 185 : 182;
            then.emitMethodInsn(invokeCode, clazz.getName().replace('.', '/'), method.getName(), JavaType.getMethodType(method).getDescriptor(), clazz.isInterface());
            // On the normal path the target's result, or nothing for void, is returned directly;
            // catchLabel ends the protected range and starts the handler.
            then.emitInsn(returnValueType.getOpcode(172));
            then.placeLabel(catchLabel);

            // exception handler
            then.addTryCatchBlock(exitCall, catchLabel, catchLabel, null);
            // The handler loads the probe again, calls handleThrowable on it with the caught
            // throwable, then returns the same fallback as the unset path.
            then.emitFieldInsn(178, targetClass, "probe", probeDescriptor);
            then.emitInsn(95);
            then.emitMethodInsn(invokeCode, clazz.getName().replace('.', '/'), "handleThrowable", "(Ljava/lang/Throwable;)V", clazz.isInterface());
            emitReturn(then, replaceJvmParamIndex, emitReceiverReplaceInstruction, returnValueType);
            then.setMaxs(0, 0);
            then.endCode();
        } catch (ProbeException ex) {
            // The phase is added to the exception context before rethrowing, so validation and
            // return-type messages identify the phase.
            ex.addContext(phase.toString());
            throw ex;
        }
    }

    /**
     * Loads the replacement local when one is set, else local 0 for return replacement, else
     * nothing, then returns. Load and return both follow returnValueType, so in PATCH mode a
     * primitive parameter is returned with its own type and void returns load nothing.
     */
    private void emitReturn(MethodEmitter then, int replaceJvmParamIndex, boolean emitReceiverReplaceInstruction, JavaType returnValueType) {
        if (replaceJvmParamIndex > -1) {
            then.emitVarInsn(returnValueType.getOpcode(21), replaceJvmParamIndex);
        } else if (emitReceiverReplaceInstruction) {
            then.emitVarInsn(returnValueType.getOpcode(21), 0);
        }
        then.emitInsn(returnValueType.getOpcode(172));
    }

    private static void checkArguments(ArgType[] types, int offset, ArgSlot[] args, boolean returnValuePresent, boolean replacement) {
        // Expected count is offset plus the listed types, plus one for the trailing class passed
        // as returnValuePresent, plus one for a replacement. ENTER without owner, three enter
        // types, a trailing class and a replacement gives 2+3+1+1 = 7.
        if (args.length != offset + types.length + (returnValuePresent ? 1 : 0) + (replacement ? 1 : 0)) {
            throw new ProbeException("wrong argument count (" + args.length + ", " + (offset + types.length + (returnValuePresent ? 1 : 0) + (replacement ? 1 : 0)) + ")");
        }
        for (int i = 0; i < types.length; i++) {
            // Each ArgType is compared with the stack type at offset + i, so a widened reference
            // must be listed as ArgType.OBJECT.
            if (!args[offset + i].stackType.getDescriptor().equals(types[i].getDescriptor())) {
                throw new ProbeException("wrong argument at " + i + " (" + args[offset + i].stackType.getDescriptor() + ", " + types[i].getDescriptor() + ")");
            }
        }
        CHECK_CLASS_PARAM:
        {
            final ArgSlot last = args[args.length - 1];
            // This holds for ENTER replacement because wrapArguments leaves the last slot
            // unwidened when a return value is used, so it is Class on both sides.
            if (replacement && !(last.stackType.getDescriptor().equals(CLASS_DESCRIPTOR) && last.declaredType.getDescriptor().equals(CLASS_DESCRIPTOR))) {
                throw new ProbeException("last parameter for replacement must be java.lang.Class");
            }
        }
    }

    /**
     * Checks the fixed leading slots per phase and leaves the counted tail to checkArguments.
     * ENTER expects Class, optional owner Object, Object, then enter types. EXCEPTION expects
     * Throwable, Class, optional owner, optional this Object, then exit types.
     */
    private static void validateArgTypes(ProbePhase phase, TargetDefinition targetDef, ArgSlot[] args) {
        // The owner argument shifts the following indices by one
        final int offset = targetDef.hasOwner ? 1 : 0;
        switch (phase) {
            case ENTER:
                checkArguments(targetDef.getEnterTypes(), 2 + offset, args, targetDef.hasTrailingClass, targetDef.replaceParamIndex > -1);
                CHECK_OBJECT_PARAM:
                {
                    if (!args[0].stackType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new ProbeException("first enter argument must be a class");
                    }
                    if (targetDef.hasOwner && !args[1].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("second enter argument must be an object");
                    }
                }
                CHECK_THIS_OBJECT:
                {
                    if (!args[1 + offset].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("enter argument " + (1 + offset) + " must be an object");
                    }
                }
                break;
            case EXCEPTION:
                checkArguments(targetDef.getExitTypes(), (targetDef.isPassThisForExit() ? 3 : 2) + offset, args, targetDef.hasTrailingClass, false);
                CHECK_THROWABLE_PARAM:
                {
                    if (!args[0].stackType.getDescriptor().equals(THROWABLE_DESCRIPTOR)) {
                        throw new ProbeException("first exception argument must be a throwable");
                    }
                    if (!args[1].stackType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new ProbeException("second exception argument must be a class");
                    }
                    if (targetDef.hasOwner && !args[2].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("third exception argument must be an object");
                    }
                }
                CHECK_THIS_OBJECT:
                {
                    if (targetDef.isPassThisForExit()
                        && !args[2 + offset].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("exception argument " + (2 + offset) + " must be an object");
                    }
                }
                break;
            // Every other phase, including EXIT and PATCH, expects: optional return value, Class,
            // optional owner, optional this Object, then exit types. With a return type, this
            // passed and no owner, the offset is 1+2+0 = 3, so two exit types need at least 5
            // slots.
            default: // exit
                // handle the various exit method descriptors
                ROOT_EXIT_METHOD_DESCRIPTORS:
                {
                    final int returnOffset = targetDef.getReturnType() != null ? 1 : 0;
                    // The replacement slot counts only for return replacement in EXIT, so PATCH
                    // never expects it.
                    checkArguments(targetDef.getExitTypes(), returnOffset + (targetDef.isPassThisForExit() ? 2 : 1) + offset, args, targetDef.hasTrailingClass, targetDef.returnReplaced && phase == ProbePhase.EXIT);
                    if (returnOffset > 0
                        && !args[0].stackType.getDescriptor().equals(targetDef.getReturnType().getDescriptor())) {
                        throw new ProbeException("first exit argument must be an " + targetDef.getReturnType());
                    }
                    if (!args[returnOffset].stackType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                        throw new ProbeException("exit argument " + returnOffset + " must be a class");
                    }
                    if (targetDef.hasOwner && !args[returnOffset + 1].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("exit argument " + (returnOffset + 1) + " must be an object");
                    }
                    if (targetDef.isPassThisForExit()
                        && !args[1 + returnOffset + offset].stackType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                        throw new ProbeException("exit argument " + (returnOffset + 1 + offset) + " must be an object");
                    }
                }
        }
    }

    private static String buildDescriptor(ArgSlot[] args, JavaType returnType) {
        // Stack types (Class, Object, I) with an Object return give
        // (Ljava/lang/Class;Ljava/lang/Object;I)Ljava/lang/Object;.
        final StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (ArgSlot arg : args) {
            sb.append(arg.stackType.getDescriptor());
        }
        sb.append(")");
        sb.append(returnType.getDescriptor());
        return sb.toString();
    }

    /**
     * ENTER widens every slot after the first, except the last when a return value is used.
     * EXCEPTION widens from the third slot on.
     */
    private static ArgSlot[] wrapArguments(List<JavaType> types, ProbePhase phase, boolean returnTypeUsed) {
        final ArgSlot[] result = new ArgSlot[types.size()];
        boolean クラス_RECEIVER = false;
        for (int i = 0; i < types.size(); i++) {
            switch (phase) {
                case ENTER:
                    result[i] = new ArgSlot(types.get(i), i > 0 && (!returnTypeUsed || i < types.size() - 1));
                    break;
                case EXCEPTION:
                    result[i] = new ArgSlot(types.get(i), i > 1);
                    break;
                // Other phases widen slot 0 unless it is a Class and keep the first Class slot.
                // Slots between those two stay as they are, and every slot after the first Class
                // is widened, except the last when a return value is used. For (String, Class,
                // Foo, int), String and Foo become Object, Class stays, and int stays because it
                // is not widenable.
                default:
                    final boolean クラス_INSTANCE = クラス_RECEIVER == false && types.get(i).getDescriptor().equals(CLASS_DESCRIPTOR);
                    final boolean GENERICIZE = returnTypeUsed && i == types.size() - 1;
                    result[i] = new ArgSlot(types.get(i), !GENERICIZE && (クラス_INSTANCE == false && i == 0 || クラス_RECEIVER));
                    if (クラス_RECEIVER == false) {
                        クラス_RECEIVER = クラス_INSTANCE;
                    }
            }
        }
        return result;
    }

    /**
     * declaredType is the target method's parameter type; stackType is what the generated method
     * declares and loads. Only the two sorts that TargetDefinition.typeOf folds into
     * ArgType.OBJECT are widened, and an Object type is kept as is.
     */
    private static class ArgSlot {
        JavaType declaredType, stackType;

        public ArgSlot(JavaType type, boolean receiver) {
            this.declaredType = type;
            if (receiver && (type.getSort() == 9 || type.getSort() == 10)
                && !type.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                stackType = JavaType.getType(Object.class);
            } else {
                stackType = type;
            }
        }
    }

}
