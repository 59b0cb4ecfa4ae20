package com.zendeno.frontend.ui;

/**
 * The method a stack frame line of a {@link StackTraceList} names: class, method and parameter
 * descriptor, as parsed from "pkg.Cls.method(int) (line: 12)".
 */
class SourceLocation {
    private final String className;
    private final String methodName;
    private final String signature;

    SourceLocation(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }
}
