/*
 * Consumes probe events and records the call tree id and the thread id in two parallel lists. An
 * event is recorded only when both ids are nonzero and the filter set contains the call tree id.
 * The lists stay index-aligned because every method that changes one changes the other in the same
 * step.
 */
package com.zendeno.agent.probe.recording;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongList;
import com.zendeno.agent.probe.event.BaseProbeEvent;

public class RecordingSession implements EventRecorder.EventConsumer {
  private IntSet idFilter;
  private IntCollection entries = new IntArrayList();
  /**
   * Despite its name, this list holds the thread id of each accepted event, at the same index as
   * its call tree id in entries.
   */
  private LongList timings = new LongArrayList();

  public RecordingSession(IntSet idFilter) {
    this.idFilter = idFilter;
  }

  public IntCollection getEntries() {
    return entries;
  }

  public LongCollection getTimings() {
    return timings;
  }

  @Override
  public void accept(BaseProbeEvent event) {
    int id = event.getAbsCallTreeId();
    if (event.getThreadId() != 0L && id != 0 && accepts(id)) {
      recordValue(id, event.getThreadId());
    }
  }

  private void recordValue(int id, long threadId) {
    entries.add(id);
    timings.add(threadId);
  }

  public boolean accepts(int callTreeId) {
    return idFilter.contains(callTreeId);
  }

  /**
   * Appends this session's ids and thread ids to other in the same order; with clear set, this
   * session is emptied but its filter is kept.
   */
  public void merge(RecordingSession other, boolean clear) {
    other.entries.addAll(entries);
    other.timings.addAll(timings);

    if (clear) {
      timings.clear();
      entries.clear();
    }
  }

  public void reset() {
    entries.clear();
    timings.clear();
    // Clearing the filter makes accepts reject every id until the set is refilled by whoever holds
    // it.
    idFilter.clear();
  }
}
