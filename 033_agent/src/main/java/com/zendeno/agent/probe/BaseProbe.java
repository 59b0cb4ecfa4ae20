package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Default probe: no meta data and configure does nothing; subclasses override both.
 */
public abstract class BaseProbe implements Probe
{
    protected static int colorEnter = 0xff00c400;
    protected static int colorExit = 0xff0000dc;
    protected static int colorException = 0xffc8ff64;

    protected static int colorDefault = 0xff64c8ff;

    public ProbeMetaData getMetaData()
    {
        return null;
    }

    public void configure(
            ScriptedProbeBase scriptedProbeBase,
            ProbeMode mode,
            boolean isCompositeProbe)
    {
    }

    public void setSession(ProbeInterceptorContext session)
    {
        this.session = session;
    }

    /**
     * Set by ProbeInvoker's constructor for BaseProbe instances; null until then.
     */
    protected ProbeInterceptorContext session;

}
