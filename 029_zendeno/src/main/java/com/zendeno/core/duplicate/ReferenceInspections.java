/*
 * Runs three reference-based scans over a data set. The first ranks objects by how many referrers
 * they have. The second finds instances whose immediate dominator belongs to a class named after
 * theirs plus a $ suffix and reaches them through its this$0 field. The third finds objects that
 * refer to themselves. Each scan walks the group with the shared percentage progress and returns a
 * localized error result when it finds nothing, and the inner-class scan blocks until the analysis
 * has built the dominator tree.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;

public class ReferenceInspections {
    private AbstractHeapAnalysis heap;

    public ReferenceInspections(AbstractHeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Counts referrers per object by draining the iterator from getReferrers. A null iterator
     * counts as zero, and every object is passed to the counter, even with a count of 0.
     */
    public ErrorResult findHighlyReferenced(DataPool group) throws IOException {
        IncomingReferenceCounter counter = new IncomingReferenceCounter(9L, heap);
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            int index = it.nextInt();
            int count = 0;
            IntIterator referrers = heap.getReferrers(index, true);
            while (referrers != null && referrers.hasNext()) {
                referrers.nextInt();
                count++;
            }
            counter.add(index, count);
        }
        if (counter.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.objects.with.incoming.references"));
        }
        return counter.build("incoming reference", CoreMessages.getString("highly.referenced.objects.column"));
    }

    public ProfilingData findInnerClassRetained(DataPool group) throws IOException {
        final DataPool result = heap.createTempDataSet(false);
        // Blocks until the dominator tree stage is done. If the tree is still null afterwards, the
        // loop is skipped and the error result is returned.
        heap.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile tree = heap.getDominatorTree();
        if (tree != null) {
            int total = group.objectCount();
            long progress = 0;
            IntIterator it = group.objectIterator();
            while (it.hasNext()) {
                heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
                int index = it.nextInt();
                // Final copy so the anonymous visitor can compare against it.
                final int candidate = index;
                HeapEntry info = heap.getRecord(index);
                if (info.getType() == HeapItemType.INSTANCE) {
                    ClassRecord classDesc = info.getClassDesc();
                    if (classDesc != null) {
                        int dominator = tree.getDominator(index);
                        // Only non-negative dominator indices are looked up.
                        if (dominator >= 0) {
                            HeapEntry info2 = heap.getRecord(dominator);
                            final ClassRecord classRecord = info2.getClassDesc();
                            // Example: a candidate of class a.Outer qualifies only if its
                            // dominator's class name begins with a.Outer$, such as a.Outer$Inner.
                            if (info2.getType() == HeapItemType.INSTANCE && classRecord != null && classRecord.getClassName().startsWith(classDesc.getClassName() + "$")) {
                                heap.scanRecord(dominator, new RecordVisitor() {
                                    @Override
                                    public boolean visitReference(int id, int referenced, boolean contained) throws IOException {
                                        try {
                                            // The second argument indexes the dominator's field
                                            // list. The candidate is kept when the reference to it
                                            // sits in the field named this$0, and returning false
                                            // then stops the scan. Any throwable from the lookup
                                            // is swallowed and the scan goes on.
                                            if (id == candidate && ((FieldInfo) classRecord.getAllFields().get(referenced)).getName().equals("this$0")) {
                                                result.addInfo(heap.getRecord(candidate), candidate);
                                                return false;
                                            }
                                        } catch (Throwable ignored) {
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
        if (result.objectCount() == 0) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.inner.classes"));
        }
        return new HeapDumpSetData(result);
    }

    public ErrorResult findSelfReferencing(DataPool group) throws IOException {
        // Objects are collected with their self-reference count as the key.
        final KeyedCollector<Integer> duplicates = new KeyedCollector(heap);
        final int counts[] = new int[1];
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            final int index = it.nextInt();
            // Reset per object because the counter array is shared by all the visitors.
            counts[0] = 0;
            heap.scanRecord(index, new RecordVisitor() {
                @Override
                public boolean visitReference(int id, int referenced, boolean contained) throws IOException {
                    // A reference counts when the referenced object is the object being scanned.
                    if (id == index) {
                        counts[0]++;
                    }
                    return true;
                }
            });
            if (counts[0] > 0) {
                duplicates.add(index, counts[0]);
            }
        }
        if (duplicates.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.self.referencing.objects"));
        }
        return duplicates.build(new KeyedCollector.Formatter<Integer>() {
            @Override
            public String format(Integer value) {
                // Example: 1 gives "1 self-referencing field", while 3 gives "3 self-referencing
                // fields".
                return value.toString() + " self-referencing field" + (value == 1 ? "" : "s"); //$NON-NLS-1$
            }
        }, CoreMessages.getString("self.referenced.objects.column"));

    }
}
