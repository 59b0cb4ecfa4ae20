/*
 * Shared plumbing for heap inspections that pick objects from a data set by their membership in an
 * int matcher. Subclasses build a matcher of object indices, often from a heap walk wrapped by
 * matcherOf or combined through DifferenceSet. They then pass it to collectObjects, which copies
 * the matching members of the group into a temporary data set, or returns an error result carrying
 * the empty message. The static helpers build those localized empty messages, and markTransitively
 * grows a matcher by following references out from a start object.
 */
package com.zendeno.core.duplicate;

import com.zendeno.core.util.intsets.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.intsets.IntMatcher;

import java.io.IOException;
import java.util.Iterator;

import org.jspecify.annotations.NonNull;

public class BaseInspection {
    protected final AbstractHeapAnalysis heap;
    /**
     * Built once per instance from the same heap, so every subclass method shares one walker for
     * reachability marking.
     */
    protected final HeapWalker walker;

    public BaseInspection(AbstractHeapAnalysis heap) {
        this.heap = heap;
        walker = new HeapWalker(heap);
    }

    /**
     * Keeps a group member when its presence in matcher equals matches: true keeps members and
     * false keeps non-members. Indices that read as -1 from the iterator are skipped.
     */
    protected ProfilingData collectObjects(DataPool group, IntMatcher matcher, boolean matches, String message) throws IOException {
        DataPool result = heap.createTempDataSet(false);
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            // progress is a long, so the multiplication by 100 cannot overflow int. With 400
            // objects, the 100th reports 100 * 100 / 400 = 25 percent.
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            int index = it.nextInt();
            if (index != -1) {
                boolean in = matcher.contains(index);
                if (matches && in || !matches && !in) {
                    result.addInfo(heap.getRecord(index), index);
                }
            }
        }
        // An empty selection becomes an error result carrying the caller's message instead of an
        // empty set.
        if (result.objectCount() == 0) {
            return new ErrorResult(message);
        }
        return new HeapDumpSetData(result);
    }

    /**
     * The switch covers all three reference scopes, each with its own message key filled with
     * label.
     */
    static String emptyMessageForReferences(ReferencedObjectsType scope, String label) {
        return switch (scope) {
            case DIRECT_ALL -> CoreMessages.getString("heap.dump.set.empty.no.objects.directly.referenced.by.0", label);
            case DIRECT_RETAINED -> CoreMessages.getString("heap.dump.set.empty.no.objects.directly.retained.by.0", label);
            case TRANSITIVE_RETAINED -> CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.0", label);
        };
    }

    static String emptyMessageForAllRetained(String label) {
        return CoreMessages.getString("heap.dump.set.empty.all.objects.retained.by.0", label);
    }

    /**
     * Returns a message only when removal of unreferenced objects was requested on a full dump
     * with references enabled; null tells the caller to go on.
     */
    static String emptyMessageForUnreferenced(AbstractHeapAnalysis heap, boolean removeUnreferenced) {
        if (removeUnreferenced && !heap.isPartialDump() && heap.isReferencesEnabled()) {
            return CoreMessages.getString("heap.dump.set.empty.remove.unreferenced.not.selected.1");
        }
        return null;
    }

    /**
     * Depth-first walk with an explicit stack. From a selected start index, each scanned record
     * pushes every referenced object with a non-negative index that the matcher reports as
     * selected, and the loop ends when the stack empties. Nothing happens if the start itself is
     * not selected.
     */
    protected void markTransitively(IntMatcher matcher, int index) throws IOException {
        if (matcher.isSelected(index)) {
            final IntStack stack = new IntStack();
            stack.push(index);
            RecordVisitor searcher = new RecordVisitor() {
                @Override
                public boolean visitReference(int id, int referenced, boolean contained) throws IOException {
                    if (id >= 0 && matcher.isSelected(id)) {
                        stack.push(id);
                    }
                    return true;
                }
            };
            while (!stack.isEmpty()) {
                int p = stack.pop();
                heap.scanRecord(p, searcher);
            }
        }
    }

    /**
     * Matcher view of a set filled by the heap walker.
     */
    protected static IntMatcher matcherOf(final IntOpenHashSet set) {
        // Adapter over the set: add writes through, so later additions are visible to contains.
        return new IntMatcher() {
            @Override
            public boolean contains(int index) {
                return set.contains(index);
            }

            @Override
            public void add(int index) {
                set.add(index);
            }
        };
    }

    /**
     * Set difference used only for membership tests. It stores no elements, so add, size and both
     * iterators throw.
     */
    protected static class DifferenceSet extends IntCollection implements IntMatcher {

        private final IntMatcher excluded;
        private final IntMatcher included;

        public DifferenceSet(IntMatcher excluded, IntMatcher included) {
            this.excluded = excluded;
            this.included = included;
        }

        @Override
        public boolean contains(int i) {
            // Example: an index in included but not in excluded is contained; an index in both is
            // not.
            return included.contains(i) && !excluded.contains(i);
        }

        @Override
        public void add(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public @NonNull IntIterator intIterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public @NonNull Iterator iterator() {
            return intIterator();
        }
    }
}
