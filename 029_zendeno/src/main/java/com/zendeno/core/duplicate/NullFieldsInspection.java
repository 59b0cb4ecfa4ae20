/*
 * Finds instance fields that are often left null in a data set and lists the objects where they
 * are null. A first pass resets every class's field counters, then scans each instance record and
 * records, for each object-typed field, whether a reference was seen in its slot. If any instance
 * field of any class then reports a hit percent above 49, a second pass collects each instance
 * under every field that passes that mark and whose slot held no reference. Counters live on the
 * heap's shared class descriptors, which is why each run resets them first.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NullFieldsInspection {
    private AbstractHeapAnalysis heap;

    public NullFieldsInspection(AbstractHeapAnalysis heap) {
        this.heap = heap;
    }

    public ProfilingData findNullFields(DataPool group) throws IOException {
        // Resets the instance fields of every class in the heap, not only those of classes present
        // in the group.
        Iterator iterator = heap.getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            for (FieldInfo field : ((ClassRecord) iterator.next()).getInstanceFields()) {
                field.resetCounts();
            }
        }
        // One-element holder so the anonymous visitors can switch to the field list of the record
        // being scanned; the set of seen slots is reused and cleared per record.
        final ArrayList<FieldInfo>[] fields = new ArrayList[1];
        final IntSet referencedIndices = new IntOpenHashSet();
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            // The first pass covers 0 to 50 percent: with 200 objects, the 100th reports 100 * 50
            // / 200 = 25.
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 50 / total);
            int index = it.nextInt();
            heap.scanRecord(index, new RecordVisitor() {
                @Override
                public boolean acceptRecord(HeapRecord record) throws IOException {
                    if (record.getType() == HeapItemType.INSTANCE && record.getClassDesc() != null) {
                        referencedIndices.clear();
                        // Returning false rejects non-instance records and records without a class
                        // descriptor.
                        fields[0] = record.getClassDesc().getAllFields();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean visitReference(int record, int target, boolean contained) throws IOException {
                    // The first argument is the referenced object, -1 for an empty slot. Only
                    // occupied slot numbers are stored, so a slot missing from the set held no
                    // reference.
                    if (record != -1) {
                        referencedIndices.add(target);
                    }
                    return true;
                }

                @Override
                public void end() throws IOException {
                    for (int i = 0; i < fields[0].size(); i++) {
                        FieldInfo field = fields[0].get(i);
                        if (field.isObjectType()) {
                            // Records one sample per object-typed field, true when slot i held no
                            // reference.
                            field.recordSample( !referencedIndices.contains(i));
                        }
                    }
                }
            });
        }

        // The collected objects are keyed by the field found null in them.
        final KeyedCollector<FieldInfo> collector = new KeyedCollector(heap, new HashMap<>());
        // When no field exceeds 49 percent, the second pass is skipped, the collector stays empty
        // and the error result is returned.
        if (hasHighlyNullFields()) {
            progress = 0;
            it = group.objectIterator();
            while (it.hasNext()) {
                // The second pass reports 50 to 100 percent, offset by 50 from the first.
                heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 50 / total + 50);
                int index = it.nextInt();
                // Holds the record being scanned so that end can add it to the collector.
                final HeapRecord currentRecord[] = new HeapRecord[1];
                heap.scanRecord(index, new RecordVisitor() {
                    @Override
                    public boolean acceptRecord(HeapRecord record) throws IOException {
                        if (record.getType() == HeapItemType.INSTANCE && record.getClassDesc() != null) {
                            referencedIndices.clear();
                            fields[0] = record.getClassDesc().getAllFields();
                            currentRecord[0] = record;
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean visitReference(int record, int target, boolean contained) throws IOException {
                        if (record != -1) {
                            referencedIndices.add(target);
                        }
                        return true;
                    }

                    @Override
                    public void end() throws IOException {
                        for (int i = 0; i < fields[0].size(); i++) {
                            FieldInfo field = fields[0].get(i);
                            // A field qualifies when its hit percent from the first pass is above
                            // 49 and its slot in this record held no reference.
                            if (field.getHitPercent() > 49 && !referencedIndices.contains(i)) {
                                // The record's position, not the group index, is passed as the
                                // second argument.
                                collector.add(currentRecord[0], currentRecord[0].getPosition(), field);
                            }
                        }
                    }
                });
            }

        }
        if (collector.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.null.fields"));
        }
        return collector.build(new KeyedCollector.Formatter<FieldInfo>() {
            @Override
            public String format(FieldInfo field) {
                return field.getHitPercent() + "% null values in field " + field.getName() + " of " + field.getDefiningClass().getClassName();
            }
        }, (Comparator<Map.Entry>) (entry1, entry2) -> {
            int result = Integer.compare(((FieldInfo) entry2.getKey()).getHitPercent(), ((FieldInfo) entry1.getKey()).getHitPercent());
            if (result == 0) {
                result = Integer.compare(((DataPool) entry2.getValue()).objectCount(), ((DataPool) entry1.getValue()).objectCount());
            }
            return result;
        }, CoreMessages.getString("null.fields.column"));
    }

    /**
     * Scans the instance fields of all classes and stops at the first one whose hit percent
     * exceeds 49.
     */
    private boolean hasHighlyNullFields() {
        Iterator iterator = heap.getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            for (FieldInfo field : ((ClassRecord) iterator.next()).getInstanceFields()) {
                if (field.getHitPercent() > 49) {
                    return true;
                }
            }
        }
        return false;
    }

}
