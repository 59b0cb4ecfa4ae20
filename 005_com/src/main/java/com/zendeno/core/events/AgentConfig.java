package com.zendeno.core.events;

import java.util.EventListener;

/**
 * Receives the events of a client: connection changes, replies and progress.
 */
public interface AgentConfig extends EventListener {
  void onEvent(AgentComEvent event);
}
