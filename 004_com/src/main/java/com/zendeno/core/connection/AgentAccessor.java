/*
 * Contract for reaching a connected agent: a readiness check, a blocking command request that
 * returns the agent's response, and access to the agent with its object store, descriptor store
 * and session data.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.channel.AgentChannel;
import com.zendeno.core.config.Agent;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.response.DescriptorStore;
import com.zendeno.core.config.response.ObjectStore;
import com.zendeno.core.config.response.Response;
import com.zendeno.core.config.response.SessionData;

public abstract interface AgentAccessor
{
  public abstract boolean isReady();

  public abstract Response request(CommandType paramCommandType, AgentChannel paramAgentChannel);

  public abstract ObjectStore getObjectStore();

  public abstract DescriptorStore getDescriptorStore();

  public abstract Agent getAgent();

  public abstract SessionData getSessionData();
}
