/*
 * Binds the servlet request accessor to jakarta.servlet.http.HttpServletRequest through
 * Class.forName and reports isJakarta as true. A missing class surfaces to the caller as
 * ClassNotFoundException.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.servlet.ServletRequestAccessor;

public class JakartaServletLoaderContextImpl extends ServletRequestAccessor {

    public final static JakartaServletLoaderContextImpl INSTANCE = new JakartaServletLoaderContextImpl();

    @Override
    protected Class loadRequestClass() throws ClassNotFoundException {
        return Class.forName("jakarta.servlet.http.HttpServletRequest");
    }

    @Override
    public boolean isJakarta() {
        return true;
    }
}
