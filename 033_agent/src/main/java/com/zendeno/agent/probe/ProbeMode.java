/*
 * Three singleton modes that are compared by identity; the private constructor allows no other
 * instances.
 */
package com.zendeno.agent.probe;

public class ProbeMode
{

    public static final ProbeMode NORMAL = new ProbeMode();
    public static final ProbeMode DISABLED = new ProbeMode();
    public static final ProbeMode TRACKING = new ProbeMode();

    private ProbeMode()
    {
    }
}
