/*
 * Ties a trigger handle to the TriggerInterceptor it controls: the config-based constructor copies
 * the handle's enabled state into the interceptor, and the probe-only constructor calls
 * setEnabled(true).
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.config.Settings;

public class RegisteredTrigger extends TriggerHandle {
    private TriggerInterceptor probe;

    public RegisteredTrigger(Settings element, TriggerInterceptor probe) {
        super(element);
        this.probe = probe;
        setProbeEnabled(isEnabled());
    }

    public RegisteredTrigger(TriggerInterceptor probe) {
        this.probe = probe;
        setEnabled(true);
    }

    protected void setProbeEnabled(boolean enabled) {
        probe.setEnabled(enabled);
    }
}
