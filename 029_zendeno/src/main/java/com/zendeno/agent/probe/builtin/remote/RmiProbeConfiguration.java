package com.zendeno.agent.probe.builtin.remote;

import com.zendeno.agent.probe.ProbeConfiguration;

/**
 * Settings of the RMI probe. It has no settings of its own beyond the common probe settings.
 */
public class RmiProbeConfiguration extends ProbeConfiguration {
}
