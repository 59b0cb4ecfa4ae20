package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that names the hot spot of an outgoing HTTP client request from its URL or URI; null
 * keeps the default name.
 */
public interface HttpClientHotspotScript {

    String getName(ScriptContext context, Object uri);
}
