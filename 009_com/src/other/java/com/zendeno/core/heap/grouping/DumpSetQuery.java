/*
 * Base class for heap-dump set queries: it filters a selected ObjectGroup against an IntSet and
 * returns a GroupedResult, or a MessageResult when nothing matches. Subclasses build the IntSet
 * with the protected ReachableObjectCalculator, or by flooding outward with addRetainedObjects,
 * and choose the membership sense when they call buildResultSet. The static helpers map a
 * ReferenceScope, or the unreferenced-object setting, to a localized empty-result text.
 * DifferenceFilter answers only contains, which is all that buildResultSet asks of its set.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.collections.IdWorkList;
import com.zendeno.core.heap.reachability.ReachableObjectCalculator;
import com.zendeno.core.heap.traversal.ReferenceVisitor;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.references.ReferenceScope;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.util.collections.AbstractIdSet;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.sets.IntSet;

import java.io.IOException;

public class DumpSetQuery {

  protected final HeapDump snapshot;
  protected final ReachableObjectCalculator filterer;

  public DumpSetQuery(final HeapDump snapshot) {
    this.snapshot = snapshot;
    filterer = new ReachableObjectCalculator(snapshot);
  }

  /**
   * Keeps an object when its membership in set equals membershipPredicate; e.g. set {3,7} and
   * objects {3,5,7} give {3,7} for true and {5} for false.
   */
  protected SessionEvent buildResultSet(ObjectGroup objects, IntSet set, boolean membershipPredicate, String emptyMessage) throws IOException {
    ObjectGroup results = snapshot.createObjectGroup(false);
    long nrDone = 0;
    int nrSelected = objects.getIdCount();

    for (IdIterator i = objects.idIterator(); i.hasNext();) {
      // Incrementing before dividing makes the last object report 100, and the long counter keeps
      // nrDone*100 from overflowing; with no objects the loop never runs, so there is no division
      // by zero.
      snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, ++nrDone * 100 / nrSelected);
      int id = i.next();
      // An id of -1 has no object behind it and is skipped.
      if (id == -1) {
        continue;
      }

      boolean contained = set.contains(id);
      if (membershipPredicate && !contained || !membershipPredicate && contained) {
        continue;
      }
      results.add(snapshot.getObject(id), id);
    }

    if (results.isEmpty()) {
      return new MessageResult(emptyMessage);
    }

    return new GroupedResult(results);
  }

  static String emptyResultMessage(ReferenceScope purgeAction, String label) {
    switch (purgeAction) {
      case DIRECT_ALL:
        return CoreMessages.getString("heap.dump.set.empty.no.objects.directly.referenced.by.0", new Object[]{label});
      case DIRECT_RETAINED:
        return CoreMessages.getString("heap.dump.set.empty.no.objects.directly.retained.by.0", new Object[]{label});
      case TRANSITIVE_RETAINED:
        return CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.0", new Object[]{label});
      default:
        // Any other scope fails, with the scope's name as the message.
        throw new IllegalArgumentException(purgeAction.toString());
    }
  }

  static String emptyAllObjectsMessage(String label) {
    return CoreMessages.getString("heap.dump.set.empty.all.objects.retained.by.0", new Object[]{label});
  }

  static String emptyUnreferencedMessage(HeapDump snapshot, boolean includeUnreferenced) {
    // Returns null (no message) unless the caller includes unreferenced objects and the snapshot
    // still holds unreferenced objects that have not been removed.
    if (!includeUnreferenced || snapshot.isUnreferencedRemoved() || !snapshot.hasUnreferencedObjects()) {
      return null;
    }

    return CoreMessages.getString("heap.dump.set.empty.remove.unreferenced.not.selected.1");
  }

  protected void addRetainedObjects(final IntSet selected, int id) throws IOException {
    // An id that is already selected ends the call at once, so overlapping starting points are not
    // walked again.
    if (!selected.addIfAbsent(id)) {
      return;
    }

    // Worklist flood: addIfAbsent queues each newly reached id exactly once, and negative ids are
    // ignored, so the walk ends once everything reachable from id is in selected.
    final IdWorkList pending = new IdWorkList();
    pending.add(id);
    ReferenceVisitor visitor = new ReferenceVisitor() {
      @Override
      public boolean visitReference(int otherObjectId, int fieldIdx, boolean isArray) throws IOException {
        if (otherObjectId >= 0 && selected.addIfAbsent(otherObjectId)) {
          pending.add(otherObjectId);
        }
        return true;
      }
    };
    // Draining a queue instead of recursing keeps deep reference chains off the call stack.
    while (!pending.isEmpty()) {
      int pendingId = pending.take();
      snapshot.visitReferences(pendingId, visitor);
    }
  }

  protected static class DifferenceFilter extends AbstractIdSet implements IntSet {
    private final IntSet excluded;
    private final IntSet included;

    public DifferenceFilter(IntSet excluded, IntSet included) {
      this.excluded = excluded;
      this.included = included;
    }

    @Override
    public IdIterator iterator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(int objectId) {
      // Keeps ids that are in included and not in excluded; e.g. included {1,2,3} and excluded {2}
      // give 1 and 3.
      return included.contains(objectId) && !excluded.contains(objectId);
    }

    @Override
    public void add(int objectId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException();
    }
  }
}
