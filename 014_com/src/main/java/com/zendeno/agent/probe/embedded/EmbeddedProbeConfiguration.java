package com.zendeno.agent.probe.embedded;

import com.zendeno.agent.probe.ProbeConfiguration;

/**
 * Settings of the embedded probe. It has no settings of its own beyond the common probe settings.
 */
public class EmbeddedProbeConfiguration extends ProbeConfiguration {
}
