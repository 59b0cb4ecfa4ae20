/*
 * A trigger that fires when the JVM stops: when enabled at construction, it tells the agent there
 * are shutdown actions, and it reports itself as an immediate trigger.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JvmStopTrigger extends RuntimeTrigger {
  public JvmStopTrigger(XMLElement e) throws IOException {
    super(e);
    changeEnabled(isEnabled());
  }

  protected void changeEnabled(boolean enabled) {
    if (enabled) {
      Agent.setHasShutdownActions(true);
    }
  }

  protected boolean isImmediateTrigger() {
    return true;
  }
}
