/*
 * Binds ServletRequestAccessor to the javax.servlet API: the request type is loaded by name from
 * javax.servlet.http.HttpServletRequest, and isJakarta reports false.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.servlet.ServletRequestAccessor;

public class ServletLoaderContextImpl extends ServletRequestAccessor {
    public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();

    @Override
    protected Class loadRequestClass() throws ClassNotFoundException {
        // A ClassNotFoundException here is thrown to the caller rather than handled.
        return Class.forName("javax.servlet.http.HttpServletRequest");
    }

    @Override
    public boolean isJakarta() {
        return false;
    }
}
