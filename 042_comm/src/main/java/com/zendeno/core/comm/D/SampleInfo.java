/*
 * Carries a count with start and end times, or a count with a flag, depending on the constructor
 * used; the two-argument constructor leaves both times at 0.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public class SampleInfo extends AgentCommand {
  private int count;
  private long startTime;
  private long endTime;
  private boolean flag;

  public SampleInfo(int count, long startTime, long endTime) {
    this.count = count;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public SampleInfo(int count, boolean flag) {
    this.count = count;
    this.flag = flag;
  }

  public SampleInfo() {
  }

  public int getCount() {
    return count;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public boolean isFlag() {
    return flag;
  }

  /**
   * Overwrites count and both times from the reader but never touches flag, so flag is set only by
   * the two-argument constructor.
   */
  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    count = input.readInt();
    startTime = input.readLong();
    endTime = input.readLong();
  }

  public boolean ˠ() {
    return false;
  }

  public boolean ˑ() {
    return false;
  }
}
