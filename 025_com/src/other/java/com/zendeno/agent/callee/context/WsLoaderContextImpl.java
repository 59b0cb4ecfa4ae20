/*
 * Supplies javax.xml.ws.Service as the service class for the base web-service loader context
 * through one shared instance.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.instrumentation.web.WebServiceLoaderContexts.ServiceLoaderContext;

public class WsLoaderContextImpl extends ServiceLoaderContext {

    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    @Override
    protected Class loadServiceClass() throws ClassNotFoundException {
        return Class.forName("javax.xml.ws.Service");
    }

}
