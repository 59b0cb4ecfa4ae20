package com.zendeno.core.comm.D;

import java.io.IOException;
import java.util.ArrayList;

public abstract class EntryListResponse extends NA {
  private ArrayList<com.zendeno.core.C.m> entries;

  protected EntryListResponse(ArrayList<com.zendeno.core.C.m> entries) {
    this.entries = entries;
  }

  public EntryListResponse() {
    entries = new ArrayList<com.zendeno.core.C.m>();
  }

  public ArrayList<com.zendeno.core.C.m> getEntries() {
    return entries;
  }

  public void ¢(com.zendeno.agent.util.G input) throws IOException {
    super.¢(input);
    while (input.readByte() == 1) {
      com.zendeno.core.C.m entry = new com.zendeno.core.C.m();
      entry.¢(input);
      entries.add(entry);
    }
  }

  public boolean ˠ() {
    return false;
  }

  public boolean ˑ() {
    return false;
  }
}
