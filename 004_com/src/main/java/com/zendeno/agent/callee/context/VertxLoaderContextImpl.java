/*
 * Wraps Vert.x Handler instances in generated proxies. The constructor builds a proxy factory only
 * when io.vertx.core.Handler loads and is an interface. Any failure is reported to ProbeHandler
 * and leaves the factory null. wrapHandler then returns a proxy built from the handler and
 * methodNr, or the original handler unchanged when there is no factory or creation throws.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.controller.HandlerWrapper;
import com.zendeno.agent.probe.instrument.FrameListenerFactory;
import com.zendeno.agent.probe.instrument.ProxyGenerator;

public class VertxLoaderContextImpl implements HandlerWrapper {
    public static final VertxLoaderContextImpl INSTANCE = new VertxLoaderContextImpl();

    private final FrameListenerFactory handlerFactory;

    public VertxLoaderContextImpl() {
        FrameListenerFactory handlerFactory = null;
        try {
            Class handlerClass = Class.forName("io.vertx.core.Handler");
            if (handlerClass.isInterface()) {
                handlerFactory = ProxyGenerator.getOrCreate(
                    handlerClass,
                    "com/zendeno/agent/callee/VertxHandler",
                    true,
                    ProxyGenerator.AccessMode.NONE,
                    ProxyGenerator.AccessMode.NONE,
                    ProxyGenerator.AccessMode.NONE
                );
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        this.handlerFactory = handlerFactory;
    }

    public Object wrapHandler(Object handler, int methodNr) {
        if (handlerFactory != null) {
            try {
                // Only the handler and methodNr are supplied; the second and third create
                // arguments are null.
                return handlerFactory.create(handler, null, null, methodNr);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        // Reached when the factory is absent or create failed, so callers keep working with the
        // unwrapped handler.
        return handler;
    }

}
