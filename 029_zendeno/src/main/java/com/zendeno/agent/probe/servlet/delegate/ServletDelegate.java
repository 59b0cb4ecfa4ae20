package com.zendeno.agent.probe.servlet.delegate;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The servlet probe's companion probe: it receives the same configuration, tracking, recording,
 * context and recorder calls as the servlet probe, and reads the same tracking header.
 */
public class ServletDelegate extends AbstractProbe {
    private final String headerName;

    public ServletDelegate(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }
}
