/*
 * Hooks an instrumented method drives: enter, normal exit and exception exit, plus two checks that
 * gate recording.
 */
package com.zendeno.agent.probe.intercept;

public interface InterceptorHandler {
    void onEnter(Object obj, Class cls, String name, String signature, String returnType, Object[] argsObj) throws Throwable;

    void onExit(Object obj, Class cls, String name, String signature, String returnType, Object argsObj) throws Throwable;

    void onExceptionExit(Object obj, Class cls, String name, String signature, String returnType, Throwable t) throws Throwable;

    boolean shouldRecord(String className);

    boolean isRecording();
}
