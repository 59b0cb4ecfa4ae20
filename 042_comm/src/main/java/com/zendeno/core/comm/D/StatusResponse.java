package com.zendeno.core.comm.D;

import java.io.IOException;

public class StatusResponse extends NA {
  private boolean ok = true;
  private String message;

  public void ¢(com.zendeno.agent.util.G input) throws IOException {
    super.¢(input);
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
