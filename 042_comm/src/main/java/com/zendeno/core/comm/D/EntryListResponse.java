/*
 * Base for responses that read a sequence of entries, each preceded by a marker byte; reading
 * stops at the first marker that is not 1.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;
import java.util.ArrayList;

public abstract class EntryListResponse extends AgentCommand {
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

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    // Entries are appended to the existing list, so a list handed to the protected constructor
    // keeps its earlier contents and must not be null.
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
