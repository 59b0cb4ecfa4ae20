package com.zendeno.agent.probe.builtin.http;

import com.zendeno.agent.probe.ProbeConfiguration;

/**
 * Settings of the HTTP client probe. It has no settings of its own beyond the common probe settings.
 */
public class HttpClientProbeConfiguration extends ProbeConfiguration {
}
