/*
 * Base request accessor that reports a servlet API as present and leaves jakarta detection,
 * request descriptions and enablement to subclasses.
 */
package com.zendeno.agent.probe.servlet.request;

abstract public class AbstractRequestAccessor implements RequestAccessor {
    @Override
    abstract public boolean isJakarta();

    @Override
    public boolean isServletAvailable() {
        return true;
    }

    abstract public String getRequestDescription(Object request);

    abstract public boolean isEnabled();
}
