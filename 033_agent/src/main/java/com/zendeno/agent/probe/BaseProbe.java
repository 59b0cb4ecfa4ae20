/*
 * Default Probe implementation that holds an enabled flag and the session ProbeInvoker injects
 * when it wraps the probe. Its other methods return fixed defaults for subclasses to override.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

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

    /**
     * Text of the open event made for an object seen only at its close; probes that know more
     * about their objects override this.
     */
    public String getUnrecordedCreationText(Object obj)
    {
        return ProbeInterceptorContext.NO_CREATION_INFO;
    }

    public int getInstrumentationType()
    {
        return 1;
    }

    /**
     * Only ENABLED and DISABLED change the flag; any other state leaves it as it was, and neither
     * config nor pending is read.
     */
    public void setConfiguration(Probe2 config, ToggleState state, boolean pending)
    {
        if (state == ToggleState.ENABLED) {
            this.enabled = true;
        } else if (state == ToggleState.DISABLED) {
            this.enabled = false;
        }
    }

    public void setSession(ProbeInterceptorContext session)
    {
        // Called from the ProbeInvoker constructor, so session stays null until the probe has been
        // wrapped.
        this.session = session;
    }

    protected ProbeInterceptorContext session;

    /**
     * Probes start enabled and stay so until setConfiguration receives DISABLED.
     */
    protected boolean enabled = true;

}
