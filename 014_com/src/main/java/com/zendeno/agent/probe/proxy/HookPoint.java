package com.zendeno.agent.probe.proxy;

/**
 * The point of an intercepted method that a generated hook method serves: on entry, on normal exit
 * or when an exception leaves the method.
 */
public enum HookPoint {
    ENTER("enter_"),
    EXIT("exit_"),
    EXCEPTION("exception_");

    private final String methodPrefix;

    HookPoint(String methodPrefix) {
        this.methodPrefix = methodPrefix;
    }

    /**
     * The prefix of the generated dispatch method's name, followed by the target method's name.
     */
    public String getMethodPrefix() {
        return methodPrefix;
    }
}
