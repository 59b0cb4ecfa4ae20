/*
 * Binds the web service name resolver to jakarta.xml.ws.Service, loaded through Class.forName.
 * ClassNotFoundException propagates when the class is absent.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.servlet.WebServiceProbe;

public class JakartaWsLoaderContextImpl extends WebServiceProbe.ServiceNameResolver {

    public final static JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();

    @Override
    protected Class loadServiceClass() throws ClassNotFoundException {
        return Class.forName("jakarta.xml.ws.Service");
    }

}
