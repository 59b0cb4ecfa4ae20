package com.zendeno.agent.probe.proxy;

import com.zendeno.agent.probe.define.ClassDefiner;
import com.zendeno.agent.probe.define.TypeDescriptor;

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
 * Generates a class with static hook methods that dispatch to a probe instance held in a static field.
 */
public class ProbeClassBuilder {
    public static final String objectDescriptor = "Ljava/lang/Object;";
    public static final String classDescriptor = "Ljava/lang/Class;";
    public static final String throwableDescriptor = "Ljava/lang/Throwable;";

    protected final String ownerName;
    protected final String probeClassName;
    private final String probeFieldDescriptor;
    private final ClassWriter writer;

    /**
     * Dotted class names are turned into internal slash form, as ASM expects.
     */
    protected ProbeClassBuilder(String ownerName, String probeClassName) {
        this.ownerName = ownerName.replace('.', '/');
        this.probeClassName = probeClassName.replace('.', '/');

        probeFieldDescriptor = "L" + this.probeClassName + ";";

        // COMPUTE_MAXS lets visitMaxs(0, 0) below stand in for real stack and local sizes.
        writer= new ClassWriter(ClassWriter.COMPUTE_MAXS);

        writer.visit(Opcodes.V1_5, Opcodes.V1_5,
                this.ownerName, null,
                "java/lang/Object",
                null);
        writer.visitField(Opcodes.ACC_STATIC|Opcodes.ACC_PUBLIC,
                "probe", probeFieldDescriptor, null, null);
    }

    /**
     * Access flags that createProxyClass adds to the proxy class, its fixed fields or its
     * delegating methods.
     */
    public enum ProxyModifier {
        NONE(0),
        MUTABLE(0),
        FINAL(Opcodes.ACC_FINAL);

        final int access;

        ProxyModifier(int access) {
            this.access = access;
        }
    }

    private static final String PAYLOAD_HOLDER = "com/zendeno/agent/probe/async/AsyncPayloadHolder";

    /**
     * Generates a class named <code>proxyName</code> that implements the interface
     * <code>calleeClass</code> by delegating every method to a wrapped instance. With
     * <code>payloadHolder</code> the class also implements AsyncPayloadHolder, so hooks on the
     * proxy class read the payload that {@link ProbeClass#create} passed in. The class is defined in
     * the interface's class loader when <code>calleeLoader</code> is set, else in the agent's.
     */
    public static ProbeClass createProxyClass(Class calleeClass, String proxyName, boolean payloadHolder,
                                              ProxyModifier classModifier, ProxyModifier fieldModifier,
                                              ProxyModifier methodModifier, boolean calleeLoader)
            throws NoSuchMethodException {
        if (!calleeClass.isInterface()) {
            throw new ProbeException(calleeClass.getName() + " is not an interface");
        }
        String owner = proxyName.replace('.', '/');
        String calleeName = Type.getInternalName(calleeClass);
        String calleeDescriptor = Type.getDescriptor(calleeClass);

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | classModifier.access, owner, null,
                "java/lang/Object",
                payloadHolder ? new String[] {calleeName, PAYLOAD_HOLDER} : new String[] {calleeName});
        cw.visitField(Opcodes.ACC_PRIVATE | fieldModifier.access, "delegate", calleeDescriptor, null, null).visitEnd();
        cw.visitField(Opcodes.ACC_PRIVATE, "payload", objectDescriptor, null, null).visitEnd();
        cw.visitField(Opcodes.ACC_PRIVATE, "data", objectDescriptor, null, null).visitEnd();
        cw.visitField(Opcodes.ACC_PRIVATE, "data2", objectDescriptor, null, null).visitEnd();
        cw.visitField(Opcodes.ACC_PRIVATE | fieldModifier.access, "type", "I", null, null).visitEnd();

        // (delegate, payload, data, type)
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitTypeInsn(Opcodes.CHECKCAST, calleeName);
        mv.visitFieldInsn(Opcodes.PUTFIELD, owner, "delegate", calleeDescriptor);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, 2);
        mv.visitFieldInsn(Opcodes.PUTFIELD, owner, "payload", objectDescriptor);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, 3);
        mv.visitFieldInsn(Opcodes.PUTFIELD, owner, "data", objectDescriptor);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ILOAD, 4);
        mv.visitFieldInsn(Opcodes.PUTFIELD, owner, "type", "I");
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        java.util.Set<String> done = new java.util.HashSet<String>();
        for (Method m : calleeClass.getMethods()) {
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers())
                    || !done.add(m.getName() + Type.getMethodDescriptor(m))) {
                continue;
            }
            String descriptor = Type.getMethodDescriptor(m);
            Class[] exceptionTypes = m.getExceptionTypes();
            String[] exceptions = new String[exceptionTypes.length];
            for (int i = 0; i < exceptionTypes.length; i++) {
                exceptions[i] = Type.getInternalName(exceptionTypes[i]);
            }
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC | methodModifier.access, m.getName(), descriptor, null, exceptions);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, owner, "delegate", calleeDescriptor);
            int local = 1;
            for (Type arg : Type.getArgumentTypes(m)) {
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), local);
                local += arg.getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, calleeName, m.getName(), descriptor, true);
            mv.visitInsn(Type.getReturnType(m).getOpcode(Opcodes.IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

        if (payloadHolder) {
            addAccessor(cw, owner, "__ejt_getPayload", "payload", true);
            addAccessor(cw, owner, "__ejt_setPayload", "payload", false);
            addAccessor(cw, owner, "__ejt_getData", "data", true);
            addAccessor(cw, owner, "__ejt_setData", "data", false);
            addAccessor(cw, owner, "__ejt_setData2", "data2", false);
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "__ejt_getType", "()I", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, owner, "type", "I");
            mv.visitInsn(Opcodes.IRETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();

        // An interface of the boot loader gets its proxy in the agent's loader.
        ClassLoader loader = calleeLoader ? calleeClass.getClassLoader() : null;
        if (loader == null) {
            loader = ProbeClassBuilder.class.getClassLoader();
        }
        Class proxyClass = ClassDefiner.defineClass(owner.replace('/', '.'), cw.toByteArray(), loader);
        return new ProbeClass(proxyClass);
    }

    private static void addAccessor(ClassWriter cw, String owner, String name, String field, boolean getter) {
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, name,
                getter ? "()Ljava/lang/Object;" : "(Ljava/lang/Object;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        if (getter) {
            mv.visitFieldInsn(Opcodes.GETFIELD, owner, field, objectDescriptor);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitFieldInsn(Opcodes.PUTFIELD, owner, field, objectDescriptor);
            mv.visitInsn(Opcodes.RETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    protected byte[] toBytes() {
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Statically generate the call to a specific target method (described by <code>invocationTarget</code>) for the
     * specified <code>hookPoint</code> on a probe method.
     *
     * @param probeMethod the method on the probe that should be run
     * @param targMethodName the name of the method that this probe applies to
     * @param targMethodPrefix an optional constant that is appended to the method name and passed as first argument
     * @param hookPoint the hook point that this call generated for
     * @param invocationTarget the static definition of the actual target method
     */
    public void addHookMethod(Method probeMethod,
                              String targMethodName,
                              Object targMethodPrefix,
                              HookPoint hookPoint,
                              TargetDefinition invocationTarget) throws IOException {
        try {
            int replaceIndex = -1;
            // Only the enter hook can return a replacement value, and only as Object; every other
            // hook must be void.
            if (invocationTarget.replacementIndex > -1 && hookPoint == HookPoint.ENTER) {
                if (!probeMethod.getReturnType().equals(Object.class)) {
                    throw new ProbeException("target method with replacement parameter must return Object");
                }
                replaceIndex = invocationTarget.replacementIndex;
            } else if (!probeMethod.getReturnType().equals(Void.TYPE)) {
                throw new ProbeException("target method must return void");
            }

            List<Type> targetMethodParamTypes = Arrays.asList(Type.getArgumentTypes(probeMethod));

            // Type info for each argument. Used both for the signature
            // and the loading.
            ArgInfo[] args = mapArguments(
                    targMethodPrefix == null ? targetMethodParamTypes : targetMethodParamTypes.subList(1, targetMethodParamTypes.size()),
                    hookPoint,
                    replaceIndex > -1);

            // Check arguments against the target method and hook point
            checkHookArguments(
                    hookPoint, invocationTarget, args);

            // Create the generated dispatch method for the hook point
            MethodVisitor mv = writer.visitMethod(
                    Opcodes.ACC_STATIC|Opcodes.ACC_PUBLIC,
                    hookPoint.getMethodPrefix() + targMethodName +
                            (targMethodPrefix == null ? "" : "_"+targMethodPrefix),
                    buildDescriptor(args, replaceIndex > -1),
                    null, null);

            mv.visitCode();

            // First check for probe being non-null so we can bail out fast
            mv.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "probe", probeFieldDescriptor);

            Label probeStart = new Label();
            Label probeEnd = new Label();

            // Return immediately if the probe is null
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNONNULL, probeStart);
            // In the null case the duplicated probe is still on the stack; the return discards it.
            emitReturn(mv, replaceIndex);

            mv.visitLabel(probeStart);

            // Push the constant argument
            if(targMethodPrefix !=  null) {
                mv.visitLdcInsn(targMethodPrefix);
            }

            // Pass on all the arguments
            int argvIndex = 0;
            for (ArgInfo arg : args) {
                // Push parameters
                mv.visitVarInsn(arg.loadType.getOpcode(Opcodes.ILOAD), argvIndex);

                // Actual probe code expects the precise type.
                if(!arg.loadType.equals(arg.declaredType)) {
                    // Arguments are loaded as Object where the generated signature widened them,
                    // so a cast restores the probe's declared type.
                    mv.visitTypeInsn(
                            Opcodes.CHECKCAST,
                            arg.declaredType.getInternalName());
                }

                argvIndex += arg.loadType.getSize();
            }

            Class target = probeMethod.getDeclaringClass();
            int invokeInsn = target.isInterface() ?
                    Opcodes.INVOKEINTERFACE :
                    Opcodes.INVOKEVIRTUAL;

            // Invoke the probe method; with a replacement parameter its result is returned
            mv.visitMethodInsn(invokeInsn,
                    target.getName().replace('.','/'),
                    probeMethod.getName(),
                    Type.getType(probeMethod).getDescriptor()
                    , target.isInterface());

            if(replaceIndex == -1) {
                mv.visitInsn(Opcodes.RETURN);
            } else {
                mv.visitInsn(Opcodes.ARETURN);
            }

            // Any Throwable raised by the probe call is caught and passed to the probe's
            // handleThrowable instead of reaching the instrumented method.
            mv.visitLabel(probeEnd);
            // Setup try catch block for throwable
            mv.visitTryCatchBlock(probeStart, probeEnd, probeEnd, null);

            // Push probe, exception
            mv.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "probe", probeFieldDescriptor);
            // The caught exception is on the stack before the probe, so SWAP puts them in
            // receiver, argument order.
            mv.visitInsn(Opcodes.SWAP);

            mv.visitMethodInsn(invokeInsn,
                    target.getName().replace('.','/'),
                    "handleThrowable",
                    "("+throwableDescriptor+")V",
                    target.isInterface());
            emitReturn(mv, replaceIndex);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        } catch(ProbeException probeError) {
            // The hook point is attached in place of a signature so the message shows which hook
            // failed.
            probeError.setSignature(hookPoint.toString());
            throw probeError;
        }

    }

    private void emitReturn(MethodVisitor mv, int replaceIndex) {
        if(replaceIndex == -1) {
            mv.visitInsn(Opcodes.RETURN);
        } else {
            // Returns the unchanged replacement argument; the offset of 2 skips the Class and
            // Object parameters that precede the enter values, which holds only while those slots
            // are single-width.
            mv.visitVarInsn(Opcodes.ALOAD, replaceIndex + 2);
            mv.visitInsn(Opcodes.ARETURN);
        }
    }

    /**
     * Test procedure to check if we have the correct parameter count and types.
     *
     * @param parameterTypes parameter types of the target method
     * @param parameterOffset expected parameter offset
     * @param args the created argument signature
     * @param instanceMethod <code>true</code> iff one more parameter is expected for an instance method
     * @param replacement <code>true</code> iff we have a replacement method. This is a special case that we have a
     *                    Class parameter <b>after</b> all of the other target arguments.
     *
     * throws a ProbeException if any of the arguments does not match
     */
    private static void checkArguments(
            TypeDescriptor[] parameterTypes,
            int parameterOffset,
            ArgInfo[] args,
            boolean instanceMethod,
            boolean replacement) {
        // The count is the fixed leading arguments, one per target type, one more for an instance
        // method and one for the trailing replacement Class, e.g. offset 2, two types, instance
        // and replacement gives 6.
        int expectedArgCount = parameterOffset + parameterTypes.length +
                (instanceMethod ? 1 : 0) +
                (replacement ? 1 : 0);

        // Right number of arguments?
        if(args.length != expectedArgCount) {
            throw new ProbeException("wrong argument count ("+
                    args.length + ", " + expectedArgCount + ")");
        }

        // Correct parameter types
        for (int i = 0; i < parameterTypes.length; i++) {
            // Types are compared by load type, so a probe declaring a specific class still matches
            // an OBJECT target type.
            if (!args[parameterOffset + i].loadType.getDescriptor().equals(parameterTypes[i].getDescriptor())) {
                throw new ProbeException("wrong argument at "+ i +
                        " ("+args[parameterOffset + i].loadType.getDescriptor() + ", " + parameterTypes[i].getDescriptor()+")");
            }
        }

        // Special case of the Class parameter after all target arguments
        ArgInfo last = args[args.length - 1];
        // The replacement Class must be declared as Class itself, not only loaded as one.
        if(replacement) {
            if (!last.loadType.getDescriptor()
                    .equals(classDescriptor) ||
                    !last.declaredType.getDescriptor()
                            .equals(classDescriptor)) {
                throw new ProbeException("last parameter for replacement must be java.lang.Class");
            }
        }
    }

    /**
     * Check if the arguments for an ENTER, EXIT or EXCEPTION hook match the expectations.
     *
     * @param hookPoint the target position
     * @param target the static target definition
     * @param args the created argument information for all the parameters
     */
    private static void checkHookArguments(
            HookPoint hookPoint,
            TargetDefinition target, ArgInfo[] args) {
        switch (hookPoint) {
            case ENTER:
                // Parameter 0 is the class, parameter 1 the object
                checkArguments(
                        target.getEnterTypes(),
                        2,
                        args,
                        target.instanceMethod,
                        target.replacementIndex > -1);

                if(!args[0].loadType.getDescriptor().equals(classDescriptor)) {
                    throw new ProbeException("first enter argument must be a class");
                }

                if(!args[1].loadType.getDescriptor().equals(objectDescriptor)) {
                    throw new ProbeException("second enter argument must be an object");
                }
                break;
            case EXCEPTION:
                // Parameter 0 is the exception, one is the class, maybe there is an object
                // based on pass this flag
                checkArguments(
                        target.getExitTypes(),
                        (target.getPassThisForExit() ? 3 : 2),
                        args,
                        target.instanceMethod,
                        false);

                if(!args[0].loadType.getDescriptor().equals(throwableDescriptor)) {
                    throw new ProbeException("first exception argument must be a throwable");
                }

                if(!args[1].loadType.getDescriptor().equals(classDescriptor)) {
                    throw new ProbeException("second exception argument must be a class");
                }

                if(target.getPassThisForExit())
                    if(!args[2].loadType.getDescriptor().equals(objectDescriptor))
                        throw new ProbeException("third exception argument must be an object");
                break;
            default: // Exit
                // Parameter 0 is the exit value (if applicable), followed by the class.
                int exitRValue = target.getReturnType() != null ? 1 : 0;

                checkArguments(
                        target.getExitTypes(),
                        (target.getPassThisForExit() ? 2 : 1) + exitRValue,
                        args,
                        target.instanceMethod,
                        false);


                if (exitRValue > 0 &&
                        !args[0].loadType.getDescriptor()
                                .equals(target.getReturnType().getDescriptor())) {
                    throw new ProbeException("first exit argument must be an "+target.getReturnType());
                }

                if(!args[exitRValue].loadType.getDescriptor().equals(classDescriptor)) {
                    throw new ProbeException("exit argument "+exitRValue+" must be a class");
                }

                if (target.getPassThisForExit() &&
                        !args[exitRValue + 1].loadType.getDescriptor().equals(objectDescriptor)) {
                    throw new ProbeException("exit argument "+(exitRValue+1)+" must be an object");
                }
                break;
        }
    }

    /**
     * Builds the descriptor for the generated invocation method
     * @param args the matched argument info arguments
     * @param replacement <code>true</code> iff the generated method returns the replacement value as Object
     * @return the string representation for the ASM descriptor
     */
    private static String buildDescriptor(ArgInfo[] args, boolean replacement) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for(ArgInfo arg : args) {
            builder.append(arg.loadType.getDescriptor());
        }
        builder.append(")");

        if(replacement) {
            builder.append("Ljava/lang/Object;");
        } else {
            builder.append("V");
        }

        return builder.toString();
    }

    /**
     * Maps the probe method's parameter types to the types loaded by the generated method, depending on the hook
     * point.
     */
    private static ArgInfo[] mapArguments(List<Type> argTypes, HookPoint hookPoint, boolean replace) {
        ArgInfo[] result = new ArgInfo[argTypes.size()];
        boolean classFound = false;
        for(int i = 0; i < argTypes.size(); i++) {
            switch (hookPoint) {
                case ENTER:
                    result[i] = new ArgInfo(argTypes.get(i),
                            i > 0 && (!replace || i < argTypes.size() - 1));
                    break;
                case EXCEPTION:
                    result[i] = new ArgInfo(argTypes.get(i), i > 1);
                    break;
                default:
                    boolean isClass = !classFound &&
                            argTypes.get(i).getDescriptor().equals(classDescriptor);
                    result[i] = new ArgInfo(argTypes.get(i), !isClass && i == 0 || classFound);
                    if (!classFound) {
                        classFound = isClass;
                    }
                    break;
            }
        }
      return result;
    }

    /**
     * A remapped argument based on certain rules with respect to calling parameter order. This basically just wraps
     * objects and array into Object and keeps everything else.
     */
    private static class ArgInfo {
        /**
         * The parameter type as declared by the probe method
         */
        Type declaredType;

        /**
         * Either same as {@link #declaredType} or java.lang.Object.
         */
        Type loadType;

        public ArgInfo(Type type, boolean object) {
            this.declaredType = type;

            // Only references other than Object itself are widened; primitives keep their own
            // type.
            if(object && (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) &&
                    !type.getDescriptor().equals(objectDescriptor)) {
                loadType = Type.getType(Object.class);
            } else {
                loadType = type;
            }
        }
    }
}
