/*
 * Runs shared filtering passes over a heap snapshot's object sets for the inspections.
 * collectMatching walks a set, keeps each id whose membership in a given IdSet agrees with the
 * included flag, and returns either the kept objects or a message when none are kept. Static
 * helpers build the user-facing texts for reference and retention results. DifferenceSet answers
 * membership queries for one set minus another. markReachable walks field references outward from
 * a starting object, staying inside a given set.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.protocol.progress.ProgressStep;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.MessageResult;
import com.zendeno.core.data.ObjectSetResult;
import com.zendeno.core.outgoing.RecordVisitor;
import com.zendeno.core.protocol.request.heap.inspection.ReferenceKind;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.SortedAggregateStats;
import com.zendeno.core.util.sets.IdSet;
import com.zendeno.core.util.collections.AbstractIdSet;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.heap.reference.ReferenceHelper;
import com.zendeno.core.heap.queue.RecordProgress;

import java.io.IOException;

public class AbstractInspection {

  /**
   * Snapshot that every subclass reads records and fields from; the reference helper below is
   * built over this same snapshot.
   */
  protected final HeapSnapshot heap;

  protected final ReferenceHelper referenceHelper;

  public AbstractInspection(HeapSnapshot heap) {
    this.heap = heap;
    this.referenceHelper = new ReferenceHelper(heap);
  }

  protected CommandResponse collectMatching(SortedAggregateStats stats,
                                            IdSet matches,
                                            boolean included,
                                            String noMatchMessage) throws IOException {
    // The false argument is passed through as it stands; the result fills with the records whose
    // ids pass the filter.
    SortedAggregateStats result = heap.newAggregateStats(false);

    int totalCount = stats.getSize();
    // s is a long, so ++s * 100 cannot overflow int arithmetic on large sets. An empty set never
    // enters the loop, so the division by totalCount is never reached with zero.
    long s = 0;
    IdIterator it1 = stats.getIterator();
    while (it1.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it1.next();
      // An id of -1 is skipped and never tested against matches.
      if (id != -1) {
        boolean found = matches.matches(id);
        // Keeps an id when its membership equals the included flag. For example, with included
        // false and matches holding ids {3, 7}, walking ids 3, 5, 7 keeps only 5.
        if (included && found || !included && !found) {
          result.addNodeAt(heap.recordAt(id), id);
        }
      }
    }

    if (result.isEmpty()) {
      return new MessageResult(noMatchMessage);
    }

    return new ObjectSetResult(result);
  }

  /**
   * Only the three handled reference kinds produce a message; any other kind falls out of the
   * switch and raises IllegalArgumentException carrying the kind's name.
   */
  static String relationMessage(ReferenceKind reference, String setName) {
    switch (reference) {
      case DIRECT_ALL:
        return "There are no objects directly referenced by a " + setName + " in this set.";
      case DIRECT_RETAINED:
        return "There are no objects directly retained by " + setName + "s in this set.";
      case TRANSITIVE_RETAINED:
        return "There are no objects retained by " + setName + "s in this set.";
    }
    throw new IllegalArgumentException(reference.toString());
  }

  static String retainedByMessage(String setName) {
    return "All objects in this set are retained by " + setName + "s.";
  }

  /**
   * Returns a warning only when unreferenced objects are asked for, the snapshot still holds them
   * and they were not removed. Otherwise it returns null, so callers must treat null as "no
   * warning".
   */
  static String retentionWarning(HeapSnapshot heap, boolean includeUnreferenced) {
    if (includeUnreferenced && !heap.unreferencedRemoved() && heap.hasUnreferenced()) {
      return "You have to select \"Remove unreferenced\" during snapshot opening for retained calculations.";
    }
    return null;
  }

  /**
   * Set view holding ids that are in included but not in excluded. The constructor takes excluded
   * first. Only matches is supported; adding, iterating and sizing throw
   * UnsupportedOperationException.
   */
  protected static class DifferenceSet extends AbstractIdSet implements IdSet {

    private final IdSet excluded;
    private final IdSet included;

    public DifferenceSet(IdSet excluded, IdSet included) {
      this.excluded = excluded;
      this.included = included;
    }

    @Override
    public boolean matches(int id) {
      return included.matches(id) && !excluded.matches(id);
    }

    @Override
    public void addId(int id) {
      throw new UnsupportedOperationException();
    }

    @Override
    public IdIterator iterator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Does nothing unless the start id is itself in included. From there, the fields of each polled
   * record are visited, and targets that are non-negative and in included are queued, until the
   * queue is empty.
   */
  protected void markReachable(final IdSet included, int id) throws IOException {
    if (included.contains(id)) {

      final RecordProgress queue = new RecordProgress();
      queue.add(id);

      RecordVisitor visitor = new RecordVisitor() {
        @Override
        public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
          // The value >= 0 test drops -1 field values before the set lookup.
          if (value >= 0 && included.contains(value)) {
            queue.add(value);
          }
          return true;
        }
      };

      while (!queue.isEmpty()) {
        int nextId = queue.poll();
        heap.visitFields(nextId, visitor);
      }
    }
  }
}
