/*
 * Collects objects marked by walking references from the object of each class whose name, or a
 * superclass name, equals the reference kind's class name. Marking starts with parents of that
 * object's weak references, then repeatedly adds parents of every reference of each newly marked
 * object until no new id appears. Marked ids are then limited to the input set, unless that set is
 * unfiltered, and returned as a heap set or a message when empty.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.refs.ObjectRef;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.storage.AllocationIdFactory;
import com.zendeno.core.util.storage.CollectorConfig;
import com.zendeno.core.util.storage.ReferenceCollector;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.analysis.backref.IntQueue;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.ReferenceKind;

import java.io.IOException;

public class ReferencedObjectsReport {
  private HeapAnalysis snapshot;

  public ReferencedObjectsReport(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public AgentCommand buildReferenceReport(SortedNodeList inputSnapshotOids, ReferenceKind refKind) throws IOException {
    final IntSet marked = new IntHashSet();

    ReferenceCollector visitedOids = AllocationIdFactory.create(new CollectorConfig(4, 10000));

    // One id per matching class is collected; class info without an ObjectRef is skipped.
    for (ClassInfo cd : snapshot.getObjectMapValues().values()) {
      if (matchesClass(cd, refKind)) {
        ObjectRef oref = cd.getSnapshot();
        if (oref == null) {
          continue;
        }
        visitedOids.add(oref);
      }
    }

    int totalCount = visitedOids.size();

    long count = 0;

    IntIterator objectIds = visitedOids.iterator();
    while (objectIds.hasNext()) {
      // With 4 start ids the third reports 75; no start ids means no iteration and no division.
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++count) * 100 / totalCount);
      markReferrers(marked, (int)objectIds.next());
    }

    // The collector is disposed right after iteration and not used afterwards.
    visitedOids.dispose();

    SortedNodeList results = snapshot.newSnapshotRefs(false);
    // A depth-0 input list on a non-compact snapshot applies no filter and reports every marked
    // id; otherwise only ids in the input index are kept.
    LongSet inputSet = (inputSnapshotOids.getDepth() == 0 && !snapshot.isCompact()) ? null : inputSnapshotOids.getIndex();

    IntIterator markedIterator = marked.iterator();
    while (markedIterator.hasNext()) {
      int oid = markedIterator.next();
      if (inputSet != null) {
        boolean b = inputSet.contains(oid);
        if (!b) {
          continue; //Not part of the input set.
        }
      }

      results.add(snapshot.getEntry(oid), oid);
    }

    if (results.isEmpty()) {
      return new InspectionMessage("There are no objects referenced by a " +
                                   refKind.toString().toLowerCase() +
                                   " in this set.");
    }

    return new HeapDumpSetData(results);
  }

  /**
   * Seeds the marking: only weak references mark and enqueue their parent, and marked.add
   * returning false keeps an id from being queued twice.
   */
  private class MarkVisitor extends ReferenceVisitor{
    private IntQueue pendingMarks;
    private IntSet marked;

    private MarkVisitor(IntQueue pendingMarks, IntSet marked) {
      this.pendingMarks = pendingMarks;
      this.marked = marked;
    }

    public boolean visitReference(int parentObject, int childObject, boolean weak) throws IOException {
      if (weak && marked.add(parentObject)) {
        pendingMarks.add(parentObject);
      }

      return true;
    }
  }

  private void markReferrers(IntSet marked, int oid) throws IOException {
    final IntQueue pendingMarks = new IntQueue();

    snapshot.readOutgoing(oid, new MarkVisitor(pendingMarks, marked));

    // For each queued object every reference marks its parent, weak or not; ids already marked,
    // including by earlier start objects, are not queued again, so cycles end.
    ReferenceVisitor markVisitor = new ReferenceVisitor() {

      public boolean visitReference(int parentObject, int childObject, boolean weak) throws IOException {
        if (marked.add(parentObject)) {
          pendingMarks.add(parentObject);
        }

        return true;
      }
    };

    while (!pendingMarks.isEmpty()) {
      oid = pendingMarks.remove();
      snapshot.readOutgoing(oid, markVisitor);
    }

  }

  private static boolean matchesClass(ClassInfo cd, ReferenceKind refKind) {
    ClassInfo classDef = cd;
    String literalName = refKind.getClassName();

    // Walks up the superclass chain comparing exact names, so a class whose superclass has the
    // kind's name also matches.
    while (classDef != null) {
      String className = classDef.getName();
      if (className.equals(literalName)) {
        return true;
      }

      classDef = classDef.getSuperclass();
    }

    return false;
  }
}
