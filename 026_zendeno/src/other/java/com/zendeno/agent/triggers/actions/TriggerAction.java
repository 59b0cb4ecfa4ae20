/*
 * Base for trigger actions: subclasses must implement execute, while the top-level restriction,
 * stream reading and writing, and shutdown handling default to false or to doing nothing.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.io.StreamReader;
import com.zendeno.agent.io.StreamWriter;

import java.io.IOException;

public abstract class TriggerAction {
  public abstract void execute(boolean fromMethodTrigger);

  public boolean isTopLevelOnly() {
    return false;
  }

  public void read(StreamReader r) throws IOException {}

  public void write(StreamWriter w, int version) throws IOException {}

  public void handleShutdown() {}
}
