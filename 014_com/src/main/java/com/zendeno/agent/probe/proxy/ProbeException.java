package com.zendeno.agent.probe.proxy;

/**
 * An exception that can be thrown on bad method signatures. Carries information about the probing context to
 * produce a meaningful error message.
 */
public class ProbeException extends RuntimeException {
    /**
     * Context fields stay null until set by the code that catches the exception; signature
     * defaults to empty so the message never prints "null" for it.
     */
    private String className;
    private String methodName;
    private String signature = "";

    public ProbeException(String message) {
        super(message);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Context is appended once either the class or the method name is set, e.g. "wrong argument
     * count (3, 4) for foo(..)ENTER in a/B".
     */
    @Override
    public String getMessage() {
        if(className == null && methodName == null) {
            return super.getMessage();
        } else {
            return super.getMessage() + " for " + methodName + signature + " in " + className;
        }
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
