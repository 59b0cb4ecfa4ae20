package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.controller.CoroutineProbe;

/**
 * Holds one mutable int offset for the coroutine probe, shared through INSTANCE.
 */
public class CoroutineLoaderContextImpl implements CoroutineProbe.KtorOffsetHolder {

    public final static CoroutineLoaderContextImpl INSTANCE = new CoroutineLoaderContextImpl();

    private int ktorFunctionGunContinuationOffset;

    public CoroutineLoaderContextImpl() {
        // The offset starts at Integer.MIN_VALUE and keeps it until the setter runs. The getter
        // returns whatever was last set, without checks.
        ktorFunctionGunContinuationOffset = Integer.MIN_VALUE;
    }

    @Override
    public int getKtorFunctionGunContinuationOffset() {
        return ktorFunctionGunContinuationOffset;
    }

    @Override
    public void setKtorFunctionGunContinuationOffset(int value) {
        ktorFunctionGunContinuationOffset = value;
    }
}
