/*
 * Decodes a reply holding a count-prefixed sequence of ThreadInfo2 entries, read after the base
 * command fields; the command reports itself as unbounded and local.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.ThreadInfo2;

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
      threads = new ArrayList<ThreadInfo2>(count);
      for (int i = 0; i < count; i++) {
        ThreadInfo2 entry = new ThreadInfo2();
        entry.read(reader);
        threads.add(entry);
      }
    }
  }

  /**
   * Returns null, not an empty list, when the count read was zero or negative.
   */
  public List<ThreadInfo2> getThreads() {
    return threads;
  }

  private List<ThreadInfo2> threads;
}
