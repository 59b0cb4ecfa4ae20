/*
 * A payload of type -1 whose request count can be set in the constructor or later through
 * setCount; both write the count field inherited from BasePayloadInfo. The two-argument
 * constructor leaves the count as the base class sets it.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * A payload that carries an adjustable request count.
 */
class CountedPayloadInfo extends BasePayloadInfo {
    public CountedPayloadInfo(InterceptorContextImpl context,
            String textMsg) {
        super(context, textMsg);
    }

    public CountedPayloadInfo(InterceptorContextImpl context,
            String textMsg, int count) {
        this(context, textMsg);
        this.count = count;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }
}
