package com.zendeno.agent.probe.builtin.http;

/**
 * Switch of the built-in HTTP client probe, toggled by the frontend's probe command while the
 * probe's recording is off.
 */
public class HttpClientControl {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        HttpClientControl.enabled = enabled;
    }
}
