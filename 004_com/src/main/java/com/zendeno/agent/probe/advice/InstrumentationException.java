/*
 * Runtime exception for instrumentation errors whose message can be enriched after it is created:
 * callers set class name, method name and a context suffix, and getMessage appends them to the
 * base message.
 */
package com.zendeno.agent.probe.advice;

public class InstrumentationException extends RuntimeException {
    private String className;
    private String methodName;
    /**
     * Defaults to empty so an unset context adds nothing to the message.
     */
    private String context = "";

    /**
     *
     * @param s error message
     */
    public InstrumentationException(String s) {
        super(s);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getMessage() {
        if (className == null && methodName == null) {
            return super.getMessage();
        } else {
            // Both names must be null to get the bare message; if only one is set, the other
            // prints as "null". Example: message "x", method foo, context ENTER, class Bar gives
            // "x for fooENTER in Bar".
            return super.getMessage() + " for " + methodName + context + " in " + className;
        }
    }

    public void setContext(String context) {
        this.context = context;
    }
}
