/*
 * Holds a navigation target (package, class, method, parameter types and signature) plus the
 * profiling request id and a bytecode flag. All fields are set once in the constructor, and
 * toCommand copies them into a NavigationCommand.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.NavigationCommand;

public class NavigationRequest extends AbstractRequest {
    
    private static final long serialVersionUID = 5919704461033279022L;
    private String packageName, className, methodName;
    private String[] parameterTypes;
    private String methodSignature, profilingRequestId;
    private boolean bytecode;

    public NavigationRequest(
        String packageName, String className, String methodName, String[] parameterTypes,
        String methodSignature, String profilingRequestId, boolean bytecode) {
        this.packageName = packageName;
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.methodSignature = methodSignature;
        this.profilingRequestId = profilingRequestId;
        this.bytecode = bytecode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Returns the stored array itself, so a caller's changes show up in this request and in any
     * command built from it later.
     */
    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public String getProfilingRequestId() {
        return profilingRequestId;
    }

    public boolean isBytecode() {
        return bytecode;
    }

    @Override
    public Command toCommand() {
        // The request has no values for two of the command's arguments, so the fixed values -1 and
        // true are passed; the class name is read straight from the field, which gives the same
        // value as the getter.
        return new NavigationCommand(
            getPackageName(), className, -1, true, getMethodName(), getParameterTypes(),
            getMethodSignature(), profilingRequestId, isBytecode());
    }
}
