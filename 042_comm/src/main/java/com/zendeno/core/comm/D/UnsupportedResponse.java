/*
 * Reading is inherited unchanged, while write always throws UnsupportedOperationException, so
 * instances can be read but not written.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public class UnsupportedResponse extends AgentCommand {
  public void write(com.zendeno.core.comm.CommandWriter output) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
