package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ScriptedProbeBase;

/**
 * Settings of the built-in JMS probe. It has no options of its own: scripts configured for it
 * are handled by ScriptedProbeBase, and there is nothing to write to or read from the config
 * element.
 */
public class JmsProbe extends ScriptedProbeBase {

    public void onEnter(Object data) {
    }

    public void onExit(Object data) {
    }
}
