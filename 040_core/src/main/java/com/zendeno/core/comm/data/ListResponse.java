package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.ListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListResponse extends AgentCommand {
  public boolean isUnbounded() {
    return true;
  }

  public boolean isLocal() {
    return true;
  }

  public void read(CommandReader reader) throws IOException {
    super.read(reader);
    int count = reader.readInt();
    // the list stays null if no entries were sent
    if (count > 0) {
      threads = new ArrayList<ListEntry>(count);
      for (int i = 0; i < count; i++) {
        ListEntry entry = new ListEntry();
        entry.read(reader);
        threads.add(entry);
      }
    }
  }

  public List<ListEntry> getThreads() {
    return threads;
  }

  private List<ListEntry> threads;
}
