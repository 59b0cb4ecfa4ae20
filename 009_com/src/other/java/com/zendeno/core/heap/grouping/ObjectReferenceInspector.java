/*
 * Three independent analyses over a selected ObjectGroup, each reporting progress per object and
 * returning a message when nothing qualifies. countIncomingReferences counts each object's
 * incoming references and buckets the objects by count in a CountRangeGrouping.
 * retainedByInnerClasses uses the dominator tree to find instances whose immediate dominator is an
 * instance of a class named with the object's class name plus "$" that refers to the object
 * through a field named this$0. countSelfReferences counts each object's references to itself and
 * groups objects by that count in a WrapperDuplicateCollector.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.HeapAnalysis;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.HeapObject2;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.dominator.DominatorTree;
import com.zendeno.core.heap.traversal.ReferenceVisitor;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.util.collections.IdIterator;

import java.io.IOException;

public class ObjectReferenceInspector {

  private HeapDump snapshot;

  public ObjectReferenceInspector(HeapDump snapshot) {
    this.snapshot = snapshot;
  }

  public MessageResult countIncomingReferences(ObjectGroup objects) throws IOException {
    CountRangeGrouping results = new CountRangeGrouping(9L, snapshot);
    long nrDone = 0;
    int nrSelected = objects.getIdCount();

    for (IdIterator i = objects.idIterator(); i.hasNext(); ) {
      snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, (++nrDone) * 100 / nrSelected);
      int id = i.next();
      // A null iterator counts as no references, and every object is passed to the grouping even
      // when its count is 0.
      IdIterator refs = snapshot.getIncomingReferences(id, true);
      int nrRefs = 0;
      while (refs != null && refs.hasNext()) {
        refs.next();
        nrRefs++;
      }
      results.add(id, nrRefs);
    }

    if (results.isEmpty()) {
      return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.objects.with.incoming.references"));
    }

    return results.buildResult("incoming reference", CoreMessages.getString("highly.referenced.objects.column"));
  }

  public SessionEvent retainedByInnerClasses(ObjectGroup objects) throws IOException {
    final ObjectGroup result = snapshot.createObjectGroup(false);
    // The dominator tree must be computed before it is read; if it is still null the loop is
    // skipped and the empty message is returned.
    snapshot.ensureCalculated(HeapAnalysis.Stage.DOMINATOR_TREE);
    DominatorTree dominatorTree = snapshot.getDominatorTree();
    if (dominatorTree != null) {
      long nrDone = 0;
      int nrSelected = objects.getIdCount();

      for (IdIterator i = objects.idIterator(); i.hasNext(); ) {
        snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, (++nrDone) * 100 / nrSelected);
        int id = i.next();
        HeapObject2 node = snapshot.getObject(id);
        if (node.getKind() != NodeKind.INSTANCE) {
          continue;
        }
        final ClassDescriptor2 classNode = node.getClassDescriptor();
        if (classNode == null) {
          continue;
        }
        int dominatorId = dominatorTree.getDominator(id);
        // A negative value means no dominator is recorded for this object.
        if (dominatorId < 0) {
          continue;
        }
        HeapObject2 dominatorNode = snapshot.getObject(dominatorId);
        final ClassDescriptor2 dominatorClassNode = dominatorNode.getClassDescriptor();
        if (dominatorNode.getKind() != NodeKind.INSTANCE || dominatorClassNode == null) {
          continue;
        }
        // E.g. an object of class a.Outer dominated by an a.Outer$Inner instance matches the
        // prefix "a.Outer$"; anonymous classes such as a.Outer$1 also match.
        final String prefix = classNode.getName() + "$";
        if (!dominatorClassNode.getName().startsWith(prefix)) {
          continue;
        }

        snapshot.visitReferences(dominatorId, new ReferenceVisitor() {
          @Override
          public boolean visitReference(int objectId, int fieldIdx, boolean isArray) throws IOException {
            try {
              // Only a reference to this object held in the dominator's this$0 field counts; after
              // adding the object the visitor returns false, since no more of the dominator's
              // references are needed.
              if (objectId == id && dominatorClassNode.getAllFields().get(fieldIdx).getName().equals("this$0")) {
                result.add(snapshot.getObject(id), id);
                return false;
              }
              return true;
            }
            catch (Throwable ignored) {}
            return true;
          }
        });
      }
    }

    if (result.size() == 0) {
      return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.inner.classes"));
    }

    return new GroupedResult(result);
  }

  public MessageResult countSelfReferences(ObjectGroup objects) throws IOException {
    final WrapperDuplicateCollector<Integer> selfCounts = new WrapperDuplicateCollector<>(snapshot);
    // A one-element array lets the anonymous visitor increment a counter that is reset for each
    // object, since captured locals must be effectively final.
    final int[] nr = new int[1];
    long nrDone = 0;
    int nrSelected = objects.getIdCount();
    for (IdIterator i = objects.idIterator(); i.hasNext(); ) {
      snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, (++nrDone) * 100 / nrSelected);
      final int id = i.next();
      nr[0] = 0;
      snapshot.visitReferences(id, new ReferenceVisitor() {
        @Override
        public boolean visitReference(int objectId, int fieldIdx, boolean isArray) throws IOException {
          if (objectId == id) {
            nr[0]++;
          }
          return true;
        }
      });

      if (nr[0] > 0) {
        // The count itself is the key, so an object with 2 self-references joins group 2; objects
        // with none are not added.
        selfCounts.addToGroup(id, nr[0]);
      }
    }

    // This collector uses minCount 0, so the check is simply whether any object was grouped.
    if (selfCounts.belowMinCount()) {
      return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.self.referencing.objects"));
    }

    // Reversed TreeMap order lists the highest counts first, labelled e.g. "1 self-referencing
    // field" or "3 self-referencing fields".
    return selfCounts.toReportWithLabeler(new WrapperDuplicateCollector.Labeler<Integer>() {
      @Override
      public String label(Integer key) {
        return key.toString() + " self-referencing field" + (key == 1 ? "" : "s");
      }
    }, CoreMessages.getString("self.referenced.objects.column"));
  }
}
