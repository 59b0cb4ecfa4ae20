package com.zendeno.core.comm.D;

import java.io.IOException;

public class UnsupportedResponse extends NA {
  public void z(com.zendeno.core.comm.F output) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
