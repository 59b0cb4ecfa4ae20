/*
 * Generated proxies implement this to expose their delegate, payload, two data slots and type;
 * setters may silently do nothing.
 */
package com.zendeno.agent.probe.instrument;

/**
 * Accessors implemented by generated payload proxy classes
 */
public interface PayloadAccessor {

    Object __ejt_getPayload();
    Object __ejt_getDelegate();
    Object __ejt_getData();
    Object __ejt_getData2();
    int __ejt_getType();

    void __ejt_setData(Object data);
    void __ejt_setData2(Object data2);
    void __ejt_setPayload(Object payload);
}
