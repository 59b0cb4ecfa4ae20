package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.probe.proxy.ProbeClass;

/**
 * Creates instances of a generated wrapper class: each one delegates the wrapped interface to the
 * original object and carries a payload, a data value and a kind for the hooks on the wrapper class.
 */
public class WrapperFactory {
    private final Class wrappedClass;
    private final ProbeClass probeClass;

    WrapperFactory(Class wrappedClass, ProbeClass probeClass) {
        this.wrappedClass = wrappedClass;
        this.probeClass = probeClass;
    }

    public Class getWrappedClass() {
        return wrappedClass;
    }

    public Object create(Object original, Object payload, Object localData, int kind) {
        return probeClass.create(original, payload, localData, kind);
    }
}
