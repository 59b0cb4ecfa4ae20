/*
 * Holds the state of one outgoing RMI call: its connection, tracking request, payload and call
 * site.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.ProbeHandler;

import sun.rmi.transport.Connection;

public class ClientCallFrame {
    Connection connection;
    boolean trackingRequested;
    RmiPayloadInfo payload;
    public ProbeHandler.CallSite callSite;
}
