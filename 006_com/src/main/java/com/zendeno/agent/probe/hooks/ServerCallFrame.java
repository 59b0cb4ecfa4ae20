/*
 * State for one incoming RMI dispatch, kept on the probe's frame stack.
 */
package com.zendeno.agent.probe.hooks;

import java.lang.reflect.Method;

public class ServerCallFrame {
    boolean handled;
    long interceptionId;
    Method method;
    RmiPayloadInfo payload;
}
