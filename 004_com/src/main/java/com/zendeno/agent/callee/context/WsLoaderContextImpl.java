/*
 * Binds the service name resolver to javax.xml.ws.Service, loaded by name; a
 * ClassNotFoundException goes to the caller.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.servlet.WebServiceProbe;

public class WsLoaderContextImpl extends WebServiceProbe.ServiceNameResolver {
    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    @Override
    protected Class loadServiceClass() throws ClassNotFoundException {
        return Class.forName("javax.xml.ws.Service");
    }
}
