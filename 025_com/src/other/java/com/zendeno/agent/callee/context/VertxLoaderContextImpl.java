/*
 * Wraps Vert.x Handler objects in proxies produced by a wrapper that the constructor builds once.
 * When io.vertx.core.Handler cannot be loaded, is not an interface, or wrapper creation throws,
 * handlerFactory stays null and wrapHandler returns its argument unchanged.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.vertx.VertxLoaderContext;
import com.zendeno.agent.probe.proxy.ContextProxyFactory;
import com.zendeno.agent.probe.proxy.ContextProxyFactory.HandlerOption;
import com.zendeno.agent.probe.proxy.ExecutionContextWrapper;

public class VertxLoaderContextImpl implements VertxLoaderContext {

    public static final VertxLoaderContextImpl INSTANCE = new VertxLoaderContextImpl();

    private final ExecutionContextWrapper handlerFactory;

    public VertxLoaderContextImpl() {
        ExecutionContextWrapper executionContext = null;
        try {
            Class handlerInterface = Class.forName("io.vertx.core.Handler");
            // createWrapper is only reached when the loaded Handler type is an interface;
            // otherwise the wrapper stays null.
            if (handlerInterface.isInterface()) {
                executionContext = ContextProxyFactory.createWrapper(handlerInterface, "com/zendeno/agent/callee/VertxHandler", true, HandlerOption.NONE, HandlerOption.NONE, HandlerOption.NONE);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

        handlerFactory = executionContext;
    }

    /**
     * Returns the original object when no wrapper exists or when create throws, so callers always
     * get a usable handler back.
     */
    public Object wrapHandler(Object obj, int executionId) {
        if (handlerFactory != null) {
            try {
                // Passes nulls for the two middle arguments and forwards the execution id.
                return handlerFactory.create(obj, null, null, executionId);
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
                return obj;
            }
        }
        return obj;
    }

}
