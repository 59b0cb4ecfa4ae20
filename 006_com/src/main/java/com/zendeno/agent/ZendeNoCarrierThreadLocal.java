package com.zendeno.agent;

import java.util.function.Supplier;

import jdk.internal.misc.CarrierThreadLocal;

/**
 * A thread local bound to the carrier thread, so that all virtual threads mounted on one carrier
 * share its value. The first get on a carrier takes its value from the supplier.
 */
public class ZendeNoCarrierThreadLocal<T> extends CarrierThreadLocal<T> {

    private final Supplier<T> initialValue;

    public ZendeNoCarrierThreadLocal(Supplier<T> initialValue) {
        this.initialValue = initialValue;
    }

    @Override
    protected T initialValue() {
        return initialValue.get();
    }
}
