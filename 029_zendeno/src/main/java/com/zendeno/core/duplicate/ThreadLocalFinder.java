package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.model.comm.messages.inspection.ThreadLocalInspection;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.intsets.IntBitSet;
import com.zendeno.core.util.intsets.IntMatcher;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds objects that are referenced from thread locals: the values held by the entries of
 * java.lang.ThreadLocal$ThreadLocalMap, the per-thread map behind every ThreadLocal. The scopes
 * are those of the stack reference inspection.
 */
public class ThreadLocalFinder extends BaseInspection {
    private static final String ENTRY_CLASS = "java.lang.ThreadLocal$ThreadLocalMap$Entry";
    private static final String threadLocalsLabel = CoreMessages.getString("thread.locals.plural.label");

    public ThreadLocalFinder(AbstractHeapAnalysis heap) {
        super(heap);
    }

    public ProfilingData findThreadLocal(DataPool group, ThreadLocalInspection inspection) throws IOException {
        String emptyMessage = emptyMessageForUnreferenced(heap, inspection.getScope().isRetained());
        if (emptyMessage != null) {
            return new ErrorResult(emptyMessage);
        }
        emptyMessage = emptyMessageForReferences(inspection.getScope(), threadLocalsLabel);
        // DIRECT_ALL keeps the thread local values. DIRECT_RETAINED keeps the values that cannot
        // be reached without thread locals. TRANSITIVE_RETAINED keeps the objects that are
        // unreachable once thread local values are ignored.
        return switch (inspection.getScope()) {
            case DIRECT_ALL -> collectObjects(group, collectValues(), true, emptyMessage);
            case DIRECT_RETAINED -> collectObjects(group, new DifferenceSet(collectExcludingValues(), collectValues()), true, emptyMessage);
            case TRANSITIVE_RETAINED -> collectObjects(group, collectExcludingValues(), false, emptyMessage);
        };
    }

    /**
     * The objects held in the value field of a thread local map entry.
     */
    private IntMatcher collectValues() throws IOException {
        final IntBitSet result = new IntBitSet(heap.getHeapItemCount());
        for (ClassRecord entryClass : heap.getClassDescs().values()) {
            final int valueIndex = findValueIndex(entryClass);
            if (valueIndex == -1 || entryClass.getCollectionInfo() == null) {
                continue;
            }
            IntIterator entries = entryClass.getCollectionInfo().intIterator();
            while (entries.hasNext()) {
                heap.scanRecord(entries.nextInt(), new RecordVisitor() {
                    @Override
                    public boolean visitReference(int id, int fieldIndex, boolean weak) {
                        if (id >= 0 && fieldIndex == valueIndex) {
                            result.add(id);
                        }
                        return true;
                    }
                });
            }
        }
        return result;
    }

    /**
     * Marks everything reachable when the value fields of thread local map entries are not
     * followed.
     */
    private IntMatcher collectExcludingValues() throws IOException {
        final IntOpenHashSet reachable = walker.markReachable(new IntOpenHashSet(), ProgressState.CREATING_DATA_SET, new HeapWalker.WalkListener() {
            // -5 matches no field index, so nothing is skipped for other classes
            int valueIndex = -5;

            @Override
            public void onObject(HeapEntry heapEntry) {
                int index = heapEntry.getClassDesc() != null ? findValueIndex(heapEntry.getClassDesc()) : -1;
                valueIndex = index != -1 ? index : -5;
            }

            @Override
            public boolean acceptId(int fieldIndex) {
                return fieldIndex != valueIndex;
            }
        });
        return matcherOf(reachable);
    }

    /**
     * The position of the value field in the fields of a thread local map entry class; -1 for any
     * other class.
     */
    private static int findValueIndex(ClassRecord classRecord) {
        if (!ENTRY_CLASS.equals(classRecord.getClassName())) {
            return -1;
        }
        ArrayList<FieldInfo> allFields = classRecord.getAllFields();
        if (allFields != null) {
            for (int i = 0; i < allFields.size(); i++) {
                if ("value".equals(allFields.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
