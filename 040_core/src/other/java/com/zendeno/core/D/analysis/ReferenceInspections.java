/*
 * Runs three reference-based inspections over a set of object ids. findHighlyReferenced counts
 * each object's entries from the index reader and buckets objects by that count.
 * findInnerClassRetained uses the dominator tree: it keeps objects whose immediate dominator is an
 * instance of a class named after the object's class plus "$" and whose "this$0" field points at
 * the object. findSelfReferencing counts the references each object holds to itself and groups the
 * objects by that count.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;

public class ReferenceInspections {
  private HeapAnalysis snapshot;

  public ReferenceInspections(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public InspectionMessage findHighlyReferenced(SortedNodeList objects) throws IOException {
    DecadeSizeBuckets buckets = new DecadeSizeBuckets(9L, snapshot);

    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

      int objId = (int) it.next();

      // The reader may be null, which counts as zero. Otherwise the reader is drained, because its
      // size is known only by walking it.
      IntIterator referrers = snapshot.getIndexReader(objId, true);
      int refCount = 0;

      while (referrers != null && referrers.hasNext()) {
        refCount++;
        referrers.next();
      }

      // Every object is added, including those with zero count; DecadeSizeBuckets decides which
      // counts are reported.
      buckets.add(objId, refCount);
    }

    if (buckets.isEmpty()) {
      return new InspectionMessage("There are no objects with at least " + 10 + " incoming references in this set.");
    }

    return buckets.toResult("incoming reference", "Highly Referenced Objects");
  }

  public AgentCommand findInnerClassRetained(SortedNodeList objects) throws IOException {
    final SortedNodeList retained = snapshot.newSnapshotRefs(false);

    // Without a dominator tree, no object is examined and the empty-result message is returned.
    if (snapshot.getDominatorTree() != null) {
      int count = objects.size();
      long done = 0;
      for (IntIterator it = objects.openCursor(); it.hasNext();) {
        snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

        final int objId = (int) it.next();
        HeapObject obj = snapshot.getEntry(objId);

        if (obj.getType() == FieldType.INSTANCE) {
          ClassInfo outerClass = obj.getClassDesc();
          if (outerClass != null) {
            // A negative parent means the object has no dominator entry, so it is skipped.
            int parentId = snapshot.getDominatorTree().getParent(objId);
            if (parentId >= 0) {
              HeapObject parent = snapshot.getEntry(parentId);

              final ClassInfo parentClass = parent.getClassDesc();
              if (parent.getType() == FieldType.INSTANCE && parentClass != null) {
                // The object's class is com.x.Outer and the parent's class is
                // com.x.Outer$Listener, for example, which passes this name check.
                if (parentClass.getName().startsWith(outerClass.getName() + "$")) {
                  // Walks the parent's references field by field. The walk stops at the first
                  // reference to objId that sits in a field named "this$0", after recording the
                  // object. A failed field lookup makes the visitor continue instead of failing.
                  snapshot.addItemsFor(parentId, new ObjectVisitor() {
                    public boolean visit(int prevObjId, int fieldIndex, boolean isNewEntry)
                            throws IOException {
                      try {
                        if (prevObjId != objId) {
                          return true;
                        }

                        FieldInfo field = (FieldInfo) parentClass.getAllFields().get(fieldIndex);
                        if (!field.getName().equals("this$0")) {
                          return true;
                        }

                        retained.add(snapshot.getEntry(objId), objId);
                        return false;
                      } catch (Throwable e) {
                        return true;
                      }
                    }
                  });
                }
              }
            }
          }
        }
      }
    }

    // The result counts as empty only when both its call count and its leaf count are zero.
    if (retained.getCallCount() + retained.getLeafCount() == 0) {
      return new InspectionMessage("There are no objects retained by inner classes in this set.");
    }

    return new HeapDumpSetData(retained);
  }

  public InspectionMessage findSelfReferencing(SortedNodeList objects) throws IOException {
    ReportBuilder<Integer> report = new ReportBuilder<Integer>(snapshot);
    final int[] selfRefs = new int[1];

    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

      final int objId = (int) it.next();

      selfRefs[0] = 0;
      // The visitor returns true every time, so it walks all the object's references and counts
      // each one that points back to objId.
      snapshot.addItemsFor(objId, new ObjectVisitor() {
        public boolean visit(int prevObjId, int fieldIndex, boolean isNewEntry) throws IOException {
          if (prevObjId == objId) {
            selfRefs[0]++;
          }
          return true;
        }
      });

      if (selfRefs[0] > 0) {
        report.addObject(objId, selfRefs[0]);
      }
    }

    if (report.isBelowThreshold()) {
      return new InspectionMessage("There are no self-referencing objects in this set.");
    }

    // Labels each group by its count, for example 1 gives "1 self-referencing field" and 3 gives
    // "3 self-referencing fields".
    return report.toReportWith(new ReportBuilder.Labeler<Integer>() {
      public String describe(Integer integer) {
        return integer.toString() + " self-referencing field" + (integer == 1 ? "" : "s");
      }
    }, "Self-Referenced Objects");
  }
}
