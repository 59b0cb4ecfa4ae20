/*
 * Three reference-shape inspections over an object set. findHighlyReferenced counts the incoming
 * references of each object and passes the counts to a counting builder.
 * findRetainedByInnerClasses uses the dominator tree to find objects whose immediate dominator is
 * an instance of a class named after theirs plus "$" and which hold them in a this$0 field.
 * findSelfReferencing counts the fields of each object that point back at the object itself and
 * groups objects by that count.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.protocol.progress.ProgressStep;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.MessageResult;
import com.zendeno.core.data.ObjectSetResult;
import com.zendeno.core.heap.dominator.DominatorTree;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.outgoing.RecordVisitor;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.ObjectEntry;
import com.zendeno.core.storage.SortedAggregateStats;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.util.collections.IdIterator;

import java.io.IOException;

public class ReferenceInspections {

  private HeapSnapshot heap;

  public ReferenceInspections(HeapSnapshot heap) {
    this.heap = heap;
  }

  public MessageResult findHighlyReferenced(SortedAggregateStats stats) throws IOException {

    // The builder receives 9, and every object is added with its count; the empty message speaks
    // of at least 10 references.
    final CountingObjectsBuilder builder = new CountingObjectsBuilder(9L, heap);

    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      IdIterator references = heap.referencesTo(id, true);
      int n = 0;
      // A null reference iterator counts as zero incoming references.
      while (references != null && references.hasNext()) {
        references.next();
        n++;
      }
      builder.add(id, n);
    }
    if (builder.isEmpty()) {
      return new MessageResult("There are no objects with at least 10 incoming references in this set.");
    }
    return builder.build("incoming reference", "Highly Referenced Objects");
  }

  public CommandResponse findRetainedByInnerClasses(SortedAggregateStats stats) throws IOException {
    final SortedAggregateStats result = heap.newAggregateStats(false);

    // The dominator tree stage must be completed before the tree is read. If the tree is still
    // null afterwards, no object is examined and the empty message is returned.
    heap.ensureStage(StatefulTask.TaskStage.DOMINATOR_TREE);
    final DominatorTree dominatorTree = heap.dominatorTree();

    if (dominatorTree != null) {
      int totalCount = stats.getSize();
      long s = 0;
      IdIterator it = stats.getIterator();
      while (it.hasNext()) {
        heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
        final int id = it.next();
        ObjectEntry t = heap.recordAt(id);
        if (t.getType() == ObjectKind.INSTANCE) {
          final MethodInfo outerClass = t.getClassDesc();
          if (outerClass != null) {
            int dominator = dominatorTree.immediateDominator(id);
            // A negative immediate dominator is skipped, as is a dominator that is not an instance
            // with a class descriptor.
            if (dominator >= 0) {
              ObjectEntry dominatorEntry = heap.recordAt(dominator);
              final MethodInfo dominatorClass = dominatorEntry.getClassDesc();
              if (dominatorEntry.getType() == ObjectKind.INSTANCE && dominatorClass != null) {
                // Matches by name prefix. For example, an object of class a.Outer dominated by an
                // a.Outer$1 instance qualifies, and then that instance's fields are checked.
                if (dominatorClass.className().startsWith(outerClass.className() + "$")) {
                  heap.visitFields(dominator, new RecordVisitor() {
                    @Override
                    public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
                      try {
                        // The object is added only when the dominator's field named this$0 holds
                        // its id. Visiting stops after the first hit, so the object is added once
                        // per dominator.
                        if (value == id && ((FieldDescriptor) dominatorClass.fields().get(index)).name().equals("this$0")) {
                          result.addNodeAt(heap.recordAt(id), id);
                          return false;
                        }
                      } catch (Throwable e) {
                        // ignore fields that cannot be resolved
                      }
                      return true;
                    }
                  });
                }
              }
            }
          }
        }
      }
    }

    if (result.getCount() == 0) {
      return new MessageResult("There are no objects retained by inner classes in this set.");
    }

    return new ObjectSetResult(result);
  }

  public MessageResult findSelfReferencing(SortedAggregateStats stats) throws IOException {

    final GroupedResultsBuilder builder = new GroupedResultsBuilder(heap);

    final int[] counts = new int[1];
    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      counts[0] = 0;
      heap.visitFields(id, new RecordVisitor() {
        @Override
        public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
          // A field counts when its value equals the visited object's own id; several such fields
          // add up.
          if (value == id) counts[0]++;
          return true;
        }
      });
      if (counts[0] > 0) {
        // Objects are grouped by how many self-referencing fields they have, so all objects with
        // two such fields land in one group.
        builder.add(id, Integer.valueOf(counts[0]));
      }
    }

    if (builder.isEmpty()) {
      return new MessageResult("There are no self-referencing objects in this set.");
    }

    return builder.build(new GroupedResultsBuilder.Labeler<Integer>() {
      @Override
      public String label(Integer value) {
        // The label is singular for a count of 1, for example "1 self-referencing field" against
        // "3 self-referencing fields".
        return value.toString() + " self-referencing field" + (value.intValue() == 1 ? "" : "s");
      }
    }, "Self-Referenced Objects");
  }

}
