package com.zendeno.agent.probe.remote;

import com.zendeno.agent.probe.AbstractProbe;

/**
 * Base for the probes that only bridge intercepted calls into the agent (the Controller API, the
 * MBean servers). The flag given at construction starts tracking and stays readable as zendeno,
 * so a subclass can tell whether it runs for the full agent.
 */
public abstract class InterceptionProbe extends AbstractProbe {

    protected final boolean zendeno;

    protected InterceptionProbe(boolean zendeno) {
        super(zendeno);
        this.zendeno = zendeno;
    }
}
