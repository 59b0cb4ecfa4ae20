/*
 * Binds the servlet loader context to the javax.servlet request interface, and isJakarta reports
 * false to match that namespace.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.instrumentation.web.ServletLoaderContext;

public class ServletLoaderContextImpl extends ServletLoaderContext {

    public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();

    @Override
    protected Class loadRequestClass() throws ClassNotFoundException {
        return Class.forName("javax.servlet.http.HttpServletRequest");
    }

    @Override
    public boolean isJakarta() {
        return false;
    }

}
