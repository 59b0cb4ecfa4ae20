/*
 * Remote task that loads one agent into a target JVM. The agent type, path and arguments are fixed
 * at construction, and call() passes them to the target's attach method and returns its result.
 * Any throwable from attach propagates to whoever runs call().
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AgentType;
import com.zendeno.frontend.elevation.RemoteTask;

class AgentLoadTask implements RemoteTask {
  private AgentType agentType;
  private String agentPath;
  private String agentArguments;
  private JvmAttachTarget launcher;

  public AgentLoadTask(AgentType agentType, String agentPath, String agentArguments, JvmAttachTarget launcher) {
    this.agentType = agentType;
    this.agentPath = agentPath;
    this.agentArguments = agentArguments;
    this.launcher = launcher;
  }

  @Override
  public Object call() throws Throwable {
    return this.launcher.attach(this.agentType, this.agentPath, this.agentArguments);
  }
}
