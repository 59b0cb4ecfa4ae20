/*
 * Resolves a method signature into three script method descriptors, for entry, normal exit and
 * exceptional exit, and bundles them. create parses the signature against the class path and JDK
 * settings, then builds each descriptor's argument list and attaches the matching interceptor
 * interface. A null signature or any resolve failure yields the shared EMPTY set, whose three
 * getters return null.
 */
package com.zendeno.viewfilter.method;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.config.ConfigStore;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ResolveException;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.TypeDescriptorResolver;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.util.ArrayList;
import java.util.List;

public class MethodScriptSet {

    /**
     * Shared result for unresolved signatures; callers must expect null descriptors from it.
     */
    public static final MethodScriptSet EMPTY = new MethodScriptSet(null, null, null);

    private MethodDescriptor2 enterScript;
    private MethodDescriptor2 exitScript;
    private MethodDescriptor2 exceptionScript;

    public MethodScriptSet(MethodDescriptor2 enterScript, MethodDescriptor2 exitScript,
                           MethodDescriptor2 exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
    }

    public static MethodScriptSet create(String methodSignature, List<String> classPath,
                                         ModeHolder<JdkOverrideMode> jdkOverrides,
                                         ConfigStore<JdkInstallation> environmentProvider) {
        if (methodSignature == null) {
            return EMPTY;
        }
        TypeDescriptorResolver resolver = new TypeDescriptorResolver(classPath, jdkOverrides, environmentProvider);
        try {
            MethodDescriptor2 method = resolver.parseMethod(methodSignature);

            // Entry scripts take the script context, the target object, then the intercepted
            // method's own parameters; e.g. a method taking (String, int) gives four arguments.
            List<ScriptArgType> enterArgs = new ArrayList<>();
            enterArgs.add(ScriptArgType.SCRIPT_CONTEXT);
            enterArgs.add(ScriptArgType.OBJECT.copy());
            enterArgs.addAll(method.getParameters());
            MethodDescriptor2 enterScript = new MethodDescriptor2(ClassWrapper.VOID, enterArgs, classPath)
                    .withInterface(InterceptorActionEnterScript.class);

            List<ScriptArgType> exitArgs = new ArrayList<>();
            exitArgs.add(ScriptArgType.SCRIPT_CONTEXT);
            ClassWrapper returnType = method.getReturnValue().getType();
            // A void method adds no return value argument, so its exit script takes only the
            // context.
            if (returnType.getRawClass() != void.class) {
                exitArgs.add(new ScriptArgType(returnType));
            }
            MethodDescriptor2 exitScript = new MethodDescriptor2(ClassWrapper.VOID, exitArgs, classPath)
                    .withInterface(InterceptorActionExitScript.class);

            // Exception scripts take only the context and the thrown exception, whatever the
            // method's parameters.
            List<ScriptArgType> exceptionArgs = new ArrayList<>();
            exceptionArgs.add(ScriptArgType.SCRIPT_CONTEXT);
            exceptionArgs.add(ScriptArgType.EXCEPTION);
            MethodDescriptor2 exceptionScript = new MethodDescriptor2(ClassWrapper.VOID, exceptionArgs, classPath)
                    .withInterface(InterceptorActionExceptionScript.class);

            // Descriptors are built only after all three argument lists are ready, so a resolve
            // failure never produces a partial set.
            return new MethodScriptSet(enterScript.build(), exitScript.build(), exceptionScript.build());
        } catch (ResolveException e) {
            // Resolution errors are printed and swallowed; callers cannot tell them apart from a
            // null signature.
            e.printStackTrace();
            return EMPTY;
        }
    }

    public MethodDescriptor2 getEnterScript() {
        return enterScript;
    }

    public MethodDescriptor2 getExitScript() {
        return exitScript;
    }

    public MethodDescriptor2 getExceptionScript() {
        return exceptionScript;
    }

}
