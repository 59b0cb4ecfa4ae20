package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that decides from its URL whether an outgoing HTTP client request is tracked.
 */
public interface HttpClientTrackingScript {

    boolean shouldTrack(ScriptContext context, String url);
}
