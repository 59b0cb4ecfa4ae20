package com.zendeno.core.comm.D;

import java.io.IOException;

public class TimeResponse extends NA {
  private long time;

  public long getTime() {
    return time;
  }

  public void ¢(com.zendeno.agent.util.G input) throws IOException {
    super.¢(input);
    time = input.readLong();
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
