package com.zendeno.agent.probe.async;

/**
 * Implemented by the classes that the agent instruments or generates (callbacks, listeners, request
 * wrappers) to carry a probe payload, and one or two data values, from the thread that starts an
 * asynchronous call to the thread that completes it.
 */
public interface AsyncPayloadHolder {

    Object __ejt_getPayload();

    void __ejt_setPayload(Object payload);

    Object __ejt_getData();

    void __ejt_setData(Object data);

    void __ejt_setData2(Object data);

    int __ejt_getType();
}
