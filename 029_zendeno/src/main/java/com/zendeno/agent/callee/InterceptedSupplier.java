/*
 * Wraps a Supplier so each get call is bracketed by the interceptor's enter and exit hooks, with
 * the supplier and two stored arguments passed to both. The value enter returns reaches exit, and
 * hook failures are logged without disturbing the supplier's own result or exception.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.SiteRestorer;
import com.zendeno.agent.probe.recording.ProbeLog;

import java.util.function.Supplier;

public class InterceptedSupplier implements Supplier {
    private final Supplier supplier;
    private final SiteRestorer interceptor;
    private final Object firstArg;
    private final Object secondArg;

    public InterceptedSupplier(Supplier supplier, SiteRestorer interceptor, Object firstArg, Object secondArg) {
        this.supplier = supplier;
        this.interceptor = interceptor;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public Object get() {
        Object localObject;
        try {
            localObject = this.interceptor.enter(this.supplier, this.firstArg, this.secondArg);
        } catch (Throwable e) {
            ProbeLog.logThrowable(e);
            // A failed enter does not stop the call; exit then gets null as its token.
            localObject = null;
        }
        try {
            return this.supplier.get();
        } finally {
            try {
                // Placed in finally, so it runs after both normal returns and exceptions from get.
                this.interceptor.exit(localObject, this.supplier, this.firstArg, this.secondArg);
            } catch (Throwable e) {
                ProbeLog.logThrowable(e);
            }
        }
    }
}
