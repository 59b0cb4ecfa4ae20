/*
 * Selects objects tied to thread stack roots, optionally limited to chosen threads. Stack roots
 * are GC roots of kind JNI local, Java frame or native stack whose source id is in the thread set;
 * a null set matches every thread. A heap walk finds the objects still reachable once those roots
 * are excluded, and a pass over the GC roots file finds the objects they hold directly. The scope
 * decides how the two are combined before collectObjects filters the group. Both entry points
 * first return an error when unreferenced removal or ignored stack references rule the search out.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.heap.items.GcRootsFile;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.b.f.messages.inspection.ClassSetHeapInspection;
import com.zendeno.core.b.f.messages.inspection.ClassSetInspection;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.intsets.AllIntSet;
import com.zendeno.core.util.intsets.IntBitSet;
import com.zendeno.core.util.intsets.IntMatcher;

import java.io.IOException;
import java.util.Set;

public class StackReferencedInspection extends BaseInspection {
    private static final String stackReferencesLabel = CoreMessages.getString("stack.references.plural.label");

    public StackReferencedInspection(AbstractHeapAnalysis heap) {
        super(heap);
    }

    public ProfilingData findStackReferenced(DataPool group, ClassSetHeapInspection inspection) throws IOException {
        String emptyMessage;
        // Only retained scopes pass true, so the unreferenced check applies to them alone.
        emptyMessage = emptyStackMessage(inspection.getScope().isRetained());
        if (emptyMessage != null) {
            return new ErrorResult(emptyMessage);
        }
        IntSet threads = buildThreadSet(inspection.getClasses());
        emptyMessage = emptyMessageForReferences(inspection.getScope(), stackReferencesLabel);
        // DIRECT_ALL keeps objects directly held by a chosen stack root. DIRECT_RETAINED keeps
        // only those of them that are no longer reachable once the chosen roots are excluded.
        // TRANSITIVE_RETAINED keeps every group object that is unreachable without those roots,
        // hence matches is false.
        return switch (inspection.getScope()) {
            case DIRECT_ALL -> collectObjects(group, collectStackRoots(true, threads), true, emptyMessage);
            case DIRECT_RETAINED -> {
                IntMatcher excluded = collectExcludingThreads(threads);
                yield collectObjects(group, new DifferenceSet(excluded, collectStackRoots(true, threads)), true, emptyMessage);
            }
            case TRANSITIVE_RETAINED -> collectObjects(group, collectExcludingThreads(threads), false, emptyMessage);
        };
    }

    /**
     * Returns null when no threads are chosen, and matchesThread treats null as all threads.
     */
    private IntSet buildThreadSet(Set<ThreadRecord> classes) {
        IntSet threads = null;
        if (classes != null && !classes.isEmpty()) {
            // Thread ids are narrowed to int to fit the set.
            threads = new IntOpenHashSet(classes.size() + 10);
            boolean virtual = false;
            for (ThreadRecord record : classes) {
                threads.add((int) record.getThreadId());
                virtual = virtual || record.isVirtual();
            }
            // If any chosen thread is virtual, the whole set is handed to the dump source's thread
            // filter.
            if (virtual) {
                heap.getDumpSource().applyThreadFilter(threads);
            }
        }
        return threads;
    }

    /**
     * Keeps group objects that stay reachable once the chosen threads' stack roots are excluded,
     * so objects held only by those stacks drop out. The unreferenced check always applies here.
     */
    public ProfilingData findStackReferenced(DataPool group, ClassSetInspection inspection) throws IOException {
        String message = emptyStackMessage(true);
        if (message != null) {
            return new ErrorResult(message);
        }
        IntSet threads = buildThreadSet(inspection.getClasses());
        IntMatcher matcher = collectExcludingThreads(threads);
        return collectObjects(group, matcher, true, emptyMessageForAllRetained(stackReferencesLabel));
    }

    /**
     * The unreferenced-removal message takes precedence over the ignored-stack-references message;
     * null means the search can run.
     */
    private String emptyStackMessage(boolean possibleUnreferenced) {
        String message;
        message = emptyMessageForUnreferenced(heap, possibleUnreferenced);
        if (message != null) {
            return message;
        }
        if (HeapWalker.IGNORE_STACK_REFERENCES) {
            return CoreMessages.getString("heap.dump.set.empty.stack.references.are.ignored");
        }
        return null;
    }

    private IntMatcher collectExcludingThreads(final IntSet threads) throws IOException {
        IntOpenHashSet flags = new IntOpenHashSet();
        // The listener rejects stack roots of the chosen threads, so the walk marks only objects
        // that are reachable some other way.
        IntOpenHashSet reached = walker.markReachable(flags, ProgressState.CREATING_DATA_SET, new HeapWalker.WalkListener() {
            @Override
            public boolean accept(HeapItemRef entry) {
                return !matchesThread(entry, threads);
            }
        });
        return matcherOf(reached);
    }

    protected IntMatcher collectStackRoots(final boolean direct, final IntSet threads) throws IOException {
        // Direct mode gathers root targets in an AllIntSet. Otherwise an IntBitSet sized to the
        // heap item count is grown with markTransitively from each root.
        final IntMatcher result = direct ? new AllIntSet() : new IntBitSet(heap.getHeapItemCount());
        int total = heap.getGcRootsFile().getCount();
        heap.getGcRootsFile().forEach(new GcRootsFile.Consumer() {
            // The counter is a field of the consumer because locals captured by it must be
            // effectively final.
            long progress = 0;
            @Override
            public void consume(HeapItemRef accessor) throws IOException {
                heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
                if (matchesThread(accessor, threads)) {
                    int index = (int) accessor.getIndex();
                    // Roots that resolve to -1 have no object index and are skipped.
                    if (index != -1) {
                        if (direct) {
                            result.add(index);
                        } else {
                            markTransitively(result, index);
                        }
                    }
                }
            }
        });
        return result;
    }

    /**
     * The thread of a root is its source id, narrowed to int like the entries of the set.
     */
    private static boolean matchesThread(HeapItemRef accessor, IntSet threads) {
        ReferenceType kind = accessor.getReferenceKind();
        return (kind == ReferenceType.JNI_LOCAL || kind == ReferenceType.JAVA_FRAME || kind == ReferenceType.NATIVE_STACK) && (threads == null || threads.contains((int) accessor.getSourceId()));
    }
}
