/*
 * Answers queries about objects held by stack roots, optionally limited to chosen threads. Each
 * entry point first calls emptyStackMessage, which returns a message when the unreferenced-object
 * setting or the global stack-references-ignored flag applies. Otherwise it builds an IntSet and
 * passes it to buildResultSet from DumpSetQuery. Direct stack referents come from scanning the
 * snapshot's back references. The exclusion set is what ReachableObjectCalculator computes when it
 * rejects stack back references of the chosen threads, and the scope decides whether objects in or
 * outside that set are kept.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.BackReference;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.reachability.ReachableObjectCalculator;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.references.RemoveStackReferenceRequest;
import com.zendeno.core.source.request.heap.references.StackReferenceRequest;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.util.collections.indexed.LongIdHashSet;
import com.zendeno.core.util.collections.indexed.LongIdSet;
import com.zendeno.core.util.sets.BitIntSet;
import com.zendeno.core.util.sets.HashIntSet;
import com.zendeno.core.util.sets.IntSet;

import java.io.IOException;
import java.util.Set;

public class StackReferenceInspector extends DumpSetQuery {

  /**
   * Resolved once, when the class loads, and reused for every empty message.
   */
  private static final String pluralLabel = CoreMessages.getString("stack.references.plural.label");

  public StackReferenceInspector(HeapDump heapDump) {
    super(heapDump);
  }

  public SessionEvent queryStackReferences(ObjectGroup objects, StackReferenceRequest stackReferenceRequest) throws IOException {

    // The unreferenced-object check applies only when the scope depends on unreferenced objects.
    String errorMsg = emptyStackMessage(stackReferenceRequest.getScope().dependsOnUnreferenced());
    if (errorMsg != null) {
      return new MessageResult(errorMsg);
    }

    // A null result means no thread restriction, which isStackReference reads as any thread.
    LongIdSet threadIds = collectThreadFilter(stackReferenceRequest.getThreads());
    final IntSet resultsSet;

    String emptyMessage =
      DumpSetQuery.emptyResultMessage(stackReferenceRequest.getScope(), pluralLabel);
    switch(stackReferenceRequest.getScope()) {

      case DIRECT_ALL:
        resultsSet = buildStackSet(true, threadIds);
        return buildResultSet(objects, resultsSet, true, emptyMessage);

      case DIRECT_RETAINED:
        IntSet excluded = buildExclusionSet(threadIds);
        // Keeps objects referenced directly from a stack that are not in the exclusion set; e.g.
        // object 4, found on a stack and outside the set, is kept, while object 5, found on a
        // stack but also in the set, is dropped.
        return buildResultSet(objects, new DifferenceFilter(excluded, buildStackSet(true, threadIds)), true, emptyMessage);

      case TRANSITIVE_RETAINED:
        resultsSet = buildExclusionSet(threadIds);
        // false keeps the objects outside the exclusion set.
        return buildResultSet(objects, resultsSet, false, emptyMessage);
    }

    // Reached only for a scope that none of the cases handle.
    throw new IllegalArgumentException("unknown parameters " + stackReferenceRequest);
  }

  private LongIdSet collectThreadFilter(Set<ThreadRecord> selectedSnapshots) {
    LongIdSet currentThreadIds = null;
    if (selectedSnapshots != null && !selectedSnapshots.isEmpty()) {
      boolean needCurrentThreadId = false;
      currentThreadIds = new LongIdHashSet();
      for (ThreadRecord selectedSnapshot: selectedSnapshots) {
        currentThreadIds.add(selectedSnapshot.getThreadId());
        // Once any selected record is virtual, the whole id set is passed to resolveThreadIds
        // before it is used as a filter.
        needCurrentThreadId = needCurrentThreadId || selectedSnapshot.isVirtual();
      }
      if (needCurrentThreadId) {
        snapshot.getThreadInfo().resolveThreadIds(currentThreadIds);
      }
    }
    return currentThreadIds;
  }

  public SessionEvent queryByRoots(ObjectGroup objects, RemoveStackReferenceRequest removeStackReferenceRequest) throws IOException {
    // Always passes true, so the unreferenced-object check always applies to this query.
    String errorMsg = emptyStackMessage(true);
    if (errorMsg != null) {
      return new MessageResult(errorMsg);
    }
    // true keeps the objects that are in the exclusion set.
    return buildResultSet(objects, buildExclusionSet(collectThreadFilter(removeStackReferenceRequest.getThreads())), true, emptyAllObjectsMessage(pluralLabel));
  }

  private String emptyStackMessage(boolean all) {
    String unreferencedFilterMsg = DumpSetQuery.emptyUnreferencedMessage(snapshot, all);
    if(unreferencedFilterMsg != null) {
      return unreferencedFilterMsg;
    }
    
    // The flag is static, so when it is set every query on any snapshot returns this message.
    return ReachableObjectCalculator.stackReferencesIgnored ? CoreMessages.getString("heap.dump.set.empty.stack.references.are.ignored") : null; 
  }

  private IntSet buildExclusionSet(final LongIdSet currentThreadIds) throws IOException {
    // The calculator fills a bit set sized to the largest object id, using a filter that passes
    // every back reference that is not a stack reference of the chosen threads.
    return filterer.calculate(new BitIntSet(snapshot.getMaxObjectId()),
      ProgressMessage.CREATING_DATA_SET,
      new ReachableObjectCalculator.BackReferenceFilter() {
        @Override
        public boolean accept(BackReference backReference) {
          return !isStackReference(backReference, currentThreadIds);
        }
      });
  }

  protected IntSet buildStackSet(boolean includeStackBackReferences, LongIdSet restrictToCurrentThreadIds) throws IOException {
    // Direct mode stores only root targets in a HashIntSet; retained mode uses a BitIntSet sized
    // by getMaxObjectId, since addRetainedObjects may add any object reachable from a root.
    IntSet stackSet =
      includeStackBackReferences
      ? new HashIntSet()
      : new BitIntSet(snapshot.getMaxObjectId());
    long nrDone = 0;
    int nrProbes = snapshot.getBackReferences().size();
    for (BackReference backReference : snapshot.getBackReferences()) {
      // With no back references the loop never runs, so nrProbes of 0 is never divided by.
      snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, ++nrDone * 100 / nrProbes);
      if (!isStackReference(backReference, restrictToCurrentThreadIds)) {
        continue;
      }
      // The long object id is narrowed to int, and -1 marks a root that has no object.
      int id = (int) backReference.getObjectId();
      if (id == -1) {
        continue;
      }

      if (includeStackBackReferences) {
        stackSet.add(id);
      }
      else {
        // Floods outward from each stack root; roots already reached through an earlier root
        // return at once inside addRetainedObjects.
        addRetainedObjects(stackSet, id);
      }
    }
    return stackSet;
  }

  private static boolean isStackReference(BackReference backReference, LongIdSet restrictToCurrentThreadIds) {
    // A root qualifies when its type is a stack root and, if a thread filter is given, its thread
    // id is in that filter.
    return backReference.getRootType().isStack() && (restrictToCurrentThreadIds == null || restrictToCurrentThreadIds.contains(backReference.getThreadId()));
  }
}
