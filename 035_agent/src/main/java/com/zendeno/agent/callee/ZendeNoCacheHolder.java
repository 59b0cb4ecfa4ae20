package com.zendeno.agent.callee;

/**
 * Added by the agent to instrumented classes: a transient field in which a probe keeps its data for
 * the instance (a coroutine's call site, say). Its members are left out of the serial version UID.
 */
public interface ZendeNoCacheHolder {

    Object __ejt_transient_cache();

    void __ejt_transient_cache(Object value);
}
