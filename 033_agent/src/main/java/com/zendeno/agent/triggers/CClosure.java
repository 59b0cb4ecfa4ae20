package com.zendeno.agent.triggers;

/**
 * Per-thread call depth of a method trigger; each thread starts at depth 0.
 */
class CClosure extends ThreadLocal {
    private final MethodTriggerProbe probe;

    CClosure(MethodTriggerProbe probe) {
        this.probe = probe;
    }

    protected Object initialValue() {
        return new MethodTriggerProbe.CallDepth();
    }
}
