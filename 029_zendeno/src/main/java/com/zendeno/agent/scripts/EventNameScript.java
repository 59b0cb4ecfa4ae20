package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that names the probe event of a message (a Kafka record, say) from the record and
 * the hot spot name already found for it; null keeps the default event name.
 */
public interface EventNameScript {

    String getName(ScriptContext context, Object record, String hotspotName);
}
