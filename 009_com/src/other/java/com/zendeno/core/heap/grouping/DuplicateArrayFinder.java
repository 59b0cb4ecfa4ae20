/*
 * Finds arrays of one kind with identical content in a group and returns one group per set of
 * duplicates. A first pass writes each candidate into an Adler32 checksum that discards the bytes
 * and buckets instances by checksum and size; only buckets with more than one instance survive.
 * Those buckets are sorted and at most the first 500 are checked in a second pass, which writes
 * each candidate's full content to a byte buffer and groups instances whose bytes match exactly.
 * Progress runs from 0 to 50 in the first pass and from 50 to 100 in the second.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.io.ObjectIdWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.dump.HeapDump;
import com.zendeno.core.dump.ObjectGroup;
import com.zendeno.core.dump.layout.FieldLayout;
import com.zendeno.core.dump.model.HeapEntry;
import com.zendeno.core.dump.util.Ids;
import com.zendeno.core.heap.HeapInstance;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.request.heap.grouping.DuplicateArraysRequest;
import com.zendeno.core.util.io.NullOutputStream;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.ints.IntList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayFinder {
    private HeapDump heap;

    public DuplicateArrayFinder(HeapDump heap) {
        this.heap = heap;
    }

    public SessionEvent findDuplicateArrays(ObjectGroup group, DuplicateArraysRequest command) throws IOException {
        NodeKind kind = command.kind();
        int minSize = command.minSize();

        // Kinds other than object arrays need primitive data in the dump, so without it the search
        // stops with a message.
        if (!heap.hasPrimitiveData() && kind != NodeKind.OBJECT_ARRAY) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));
        }

        // Bytes written through oidWriter only update the checksum; the NullOutputStream drops
        // them, so the first pass keeps no array content in memory.
        ChecksumOutputStream checksumOS = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        ObjectIdWriter oidWriter = new ObjectIdWriter(checksumOS, heap.idBytes());

        // Each key maps to itself so that a probe with the reusable lookupKey returns the stored
        // key with its instance list, without allocating a key per object.
        Map<ArrayGroupKey, ArrayGroupKey> groups = new HashMap<>();
        ArrayGroupKey lookupKey = new ArrayGroupKey();

        // first pass: group candidates by checksum and size
        long count = 0;
        int max = group.size();
        FieldLayout fieldLayout = heap.fieldLayout();
        for (IdIterator idIterator = group.iterator(); idIterator.hasNext(); ) {
            // With max 200, the 100th object reports 25, half of this pass's 0 to 50 range.
            heap.report(ProgressMessage.CREATING_DATA_SET, ++count * 50 / max);

            int index = idIterator.next();
            HeapEntry entry = heap.entry(index);
            if (entry.kind() != kind || entry.size() < minSize) {
                continue;
            }
            HeapInstance instance = (HeapInstance) heap.load(entry, null);
            if (instance != null) {
                checksumOS.reset();
                instance.write(fieldLayout, oidWriter, 0, Long.MAX_VALUE);
                if (kind == NodeKind.OBJECT_ARRAY && checksumOS.byteCount() <= 0) {
                    continue;
                }
                // The checksum and size only propose candidates; the second pass confirms them
                // byte for byte.
                int checksum = (int) checksumOS.checksum();
                // set stores the checksum as length and the size, after Ids.truncate, as classKey,
                // so a hit means both match.
                ArrayGroupKey currentKey = groups.get(lookupKey.set(checksum, instance.size()));
                if (currentKey == null) {
                    currentKey = new ArrayGroupKey(checksum, instance.size());
                    groups.put(currentKey, currentKey);
                }
                currentKey.addInstance(index);
            }
        }

        // A bucket with one instance cannot hold duplicates, so it is dropped, and groups is
        // cleared so the map can be collected.
        List<ArrayGroupKey> quickMatches = new ArrayList<>();
        for (ArrayGroupKey arrayGroupKey : groups.values()) {
            if (arrayGroupKey.instances.size() > 1) {
                quickMatches.add(arrayGroupKey);
            }
        }
        groups = null;

        Collections.sort(quickMatches);

        // wasteTotal counts the instances in the first 500 buckets and is the denominator of the
        // second progress half; it is at least 2 whenever that loop runs, since every kept bucket
        // has two or more instances.
        int wasteTotal = 0;
        count = 0;
        for (int i = 0; i < quickMatches.size(); i++) {
            if (i >= 500) {
                break;
            }
            wasteTotal += quickMatches.get(i).instances.size();
        }

        MessageResult result = new MessageResult();
        ByteArrayOutputStream contentOS = new ByteArrayOutputStream();
        ObjectIdWriter writer2 = new ObjectIdWriter(contentOS, heap.idBytes());

        // second pass: compare the full content of the candidates
        for (int i = 0; i < quickMatches.size(); i++) {
            if (i >= 500) {
                break;
            }
            ArrayGroupKey arrayGroupKey = quickMatches.get(i);
            if (arrayGroupKey.instances.size() > 1) {

                HashMap<ArrayContent, IntList> trueMatches = new HashMap<>();
                for (IdIterator it = arrayGroupKey.instances.iterator(); it.hasNext(); ) {
                    heap.report(ProgressMessage.CREATING_DATA_SET, ++count * 50 / wasteTotal + 50);

                    int index = it.next();

                    HeapInstance instance = (HeapInstance) heap.load(kind, index);
                    if (instance != null) {
                        contentOS.reset();
                        instance.write(fieldLayout, writer2, 0, Long.MAX_VALUE);
                        instance.release();

                        // Equality ignores the label, so arrays with equal bytes and truncation
                        // flag share a list; the label kept is the first instance's, because a key
                        // is stored only when absent.
                        ArrayContent ac = new ArrayContent(contentOS.toByteArray(), instance.isTruncated(),
                                (instance.isTruncated() ? "first 10000 entries of " : "") +
                                        instance.className() +
                                        " with size " +
                                        instance.size());

                        IntList duplicateGroup = trueMatches.get(ac);
                        if (duplicateGroup == null) {
                            duplicateGroup = new IntList();
                            trueMatches.put(ac, duplicateGroup);
                        }
                        duplicateGroup.add(index);
                    }
                }

                for (Map.Entry<ArrayContent, IntList> entry : trueMatches.entrySet()) {
                    IntList list = entry.getValue();
                    // Checksum collisions leave lists of one, which are not duplicates and are
                    // dropped.
                    if (list.size() > 1) {
                        ObjectGroup objectGroup = heap.newGroup(false);

                        for (IdIterator it = list.iterator(); it.hasNext(); ) {
                            int index = it.next();
                            objectGroup.add(heap.entry(index), index);
                        }

                        result.add(entry.getKey().label, objectGroup);
                    }
                }

            }

        }

        if (result.groups().isEmpty()) {
            result.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.with.minimum.size.1", kind.displayName(), minSize));
        }
        // Marked truncated when more than 500 candidate buckets existed, since only the first 500
        // were checked.
        result.setTruncated(quickMatches.size() > 500);
        result.groups().sort(MessageResult.ORDER);

        result.withColumn(CoreMessages.getString("duplicate.arrays.column"));
        return result;
    }

    /**
     * Full content of one array, compared byte for byte; truncated and complete content never
     * equal each other.
     */
    private static class ArrayContent {
        private byte[] bytes;
        private boolean truncated;
        String label;

        private ArrayContent(byte[] bytes, boolean truncated, String label) {
            this.bytes = bytes;
            this.truncated = truncated;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrayContent that = (ArrayContent) o;

            if (truncated != that.truncated) return false;
            if (!Arrays.equals(bytes, that.bytes)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = bytes != null ? Arrays.hashCode(bytes) : 0;
            result = 31 * result + (truncated ? 1 : 0);
            return result;
        }
    }

    /**
     * First-pass bucket: length holds the checksum and classKey the truncated size given to the
     * constructor or set, and instances collects the heap indices sharing both.
     */
    private static class ArrayGroupKey implements Comparable {
        int length, classKey;
        IntList instances = new IntList(1);

        private ArrayGroupKey(int length, long classId) {
            this.length = length;
            this.classKey = Ids.truncate(classId, HeapDump.defaultIdBytes);
        }

        public ArrayGroupKey() {
        }

        public ArrayGroupKey set(int length, long classId) {
            this.length = length;
            this.classKey = Ids.truncate(classId, HeapDump.defaultIdBytes);
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ArrayGroupKey that = (ArrayGroupKey) o;

            if (length != that.length) {
                return false;
            }
            if (classKey != that.classKey) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * length + classKey;
        }

        public void addInstance(int instance) {
           instances.add(instance);
        }

        /**
         * Negative when this bucket's classKey times instance count is larger, so sorting puts the
         * largest products first; 8 × 3 = 24 sorts before 16 × 1 = 16.
         */
        public int compareWaste(ArrayGroupKey other) {
            return other.classKey * other.instances.size() - this.classKey * this.instances.size();
        }

        @Override
        public int compareTo(Object o) {
            return compareWaste((ArrayGroupKey) o);
        }
    }
}
