/*
 * Abstract probe base that keeps the JpaProbe passed to its constructor.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AbstractProbe;

public abstract class JpaComponent extends AbstractProbe
{
    public JpaComponent(JpaProbe probe)
    {
        this.probe = probe;
    }

    protected final JpaProbe probe;
}
