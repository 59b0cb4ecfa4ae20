/*
 * Reads a single long after the base fields; time stays 0 until read runs.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public class TimeResponse extends AgentCommand {
  private long time;

  public long getTime() {
    return time;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    time = input.readLong();
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
