/*
 * Declares no fields and no read override; both flag methods return true.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

public class MarkerResponse extends AgentCommand {
  public boolean ˑ() {
    return true;
  }

  public boolean ˠ() {
    return true;
  }
}
