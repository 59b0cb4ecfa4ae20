package com.zendeno.agent.config;

/**
 * What a change of probe settings requires in the agent: CORE changes need the probe to be set up
 * again, HTTP_CLIENT_TIMING changes only when the HTTP client probe ends its calls.
 */
public enum SettingChange {
    CORE,
    HTTP_CLIENT_TIMING
}
