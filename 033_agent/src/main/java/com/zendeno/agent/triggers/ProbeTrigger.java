/*
 * Connects a TriggerBase's enabled state to a MethodTriggerProbe by forwarding applyEnabled to the
 * probe's setEnabled.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class ProbeTrigger
extends TriggerBase {
    private MethodTriggerProbe probe;

    public ProbeTrigger(ConfigElement configElement, MethodTriggerProbe methodTriggerProbe) {
        super(configElement);
        this.probe = methodTriggerProbe;
        // The superclass only stores the flag, so it is pushed here; isEnabled also requires the
        // global flag.
        this.applyEnabled(this.isEnabled());
    }

    public ProbeTrigger(MethodTriggerProbe methodTriggerProbe) {
        this.probe = methodTriggerProbe;
        this.setEnabled(true);
    }

    @Override
    protected void applyEnabled(boolean bl) {
        this.probe.setEnabled(bl);
    }
}
