/*
 * Reads an ok flag followed by a UTF message after the base fields; before read, ok is true and
 * message is null.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public class StatusResponse extends AgentCommand {
  private boolean ok = true;
  private String message;

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    ok = input.readBoolean();
    message = input.readUTF();
  }

  public boolean isOk() {
    return ok;
  }

  public String getMessage() {
    return message;
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
