/*
 * Callback through which each AgentComEvent is delivered via onAgentEvent.
 */
package com.zendeno.core.comm.event;

import java.util.EventListener;

public interface AgentComListener extends EventListener {
   public void onAgentEvent(AgentComEvent event);
}
