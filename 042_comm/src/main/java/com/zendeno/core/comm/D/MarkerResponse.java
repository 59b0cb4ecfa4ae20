package com.zendeno.core.comm.D;

public class MarkerResponse extends NA {
  public boolean ˑ() {
    return true;
  }

  public boolean ˠ() {
    return true;
  }
}
