/*
 * Base for JPA interception probes that share one JpaProbe and its per-thread state. Subclasses
 * supply primary and secondary interception definitions, and the final getInterceptionMethods
 * returns either the primary set alone or the primary set followed by the secondary set, chosen by
 * the primaryOnly flag fixed at construction.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.InterceptionDefinition;

public abstract class AbstractJpaInterceptionProbe extends AbstractProbe {

    protected final JpaProbe probe;
    protected final boolean primaryOnly;

    public abstract InterceptionDefinition[] getPrimaryInterceptions();

    public abstract InterceptionDefinition[] getSecondaryInterceptions();

    public AbstractJpaInterceptionProbe(JpaProbe probe, boolean primaryOnly) {
        // The telemetry mode handed to the superclass is read from the shared probe, so the probe
        // argument cannot be null.
        super(probe.isExtendedTelemetry());
        this.probe = probe;
        this.primaryOnly = primaryOnly;
    }

    protected JpaProbe.ThreadState getThreadState() {
        return probe.getThreadState();
    }

    @Override
    public final InterceptionDefinition[] getInterceptionMethods() {
        InterceptionDefinition[] primary = getPrimaryInterceptions();
        if (!primaryOnly) {
            InterceptionDefinition[] secondary = getSecondaryInterceptions();
            // Primary entries stay first: with 2 primary and 3 secondary definitions the result
            // has 5 entries, with primary at indices 0 and 1 and secondary at 2 to 4.
            InterceptionDefinition[] result = new InterceptionDefinition[primary.length + secondary.length];
            System.arraycopy(primary, 0, result, 0, primary.length);
            System.arraycopy(secondary, 0, result, primary.length, secondary.length);
            return result;
        } else {
            return primary;
        }
    }
}
