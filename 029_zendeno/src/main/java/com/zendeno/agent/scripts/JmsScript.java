package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that names a JMS message for the JMS probe.
 */
public interface JmsScript {

    String getDescription(ScriptContext context, Object message);
}
