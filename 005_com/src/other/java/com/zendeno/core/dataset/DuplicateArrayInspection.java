/*
 * Finds groups of arrays of one requested type whose contents are identical, in two passes. The
 * first pass streams each array that passes the type and size filter through an Adler32 checksum
 * into a sink that discards the bytes, and buckets the arrays by checksum and element count. The
 * second pass works only on buckets with more than one member, and at most the first 500 after
 * sorting by size times member count. It serializes each array fully into memory and splits the
 * bucket by exact bytes. Each exact match of two or more arrays becomes a labelled entry in the
 * returned collection, and progress runs from 0 to 50 in the first pass and from 50 to 100 in the
 * second.
 */
package com.zendeno.core.dataset;

import com.zendeno.agent.dump.HeapDataWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.request.params.heap.ClassFilterWithIndexParameters;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.codec.HeapValueCodec;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collection.primitive.IntArrayBuilder;
import com.zendeno.core.util.io.NullSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayInspection {

    // This is the maximum number of duplicate array groups that we process in depth.
    private static final int MAX_GROUP_COUNT = 500;

    private HeapAnalysis heap;

    /**
     * The heap is kept for the whole lifetime of the object and serves every read, progress report
     * and result set that findDuplicateArrays makes.
     */
    public DuplicateArrayInspection(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Returns a HeapDumpSetCollection that has either one entry per group of identical arrays, or
     * an empty-state message when primitive data is unavailable or no duplicates were found.
     */
    public ProfilingData findDuplicateArrays(ObjectPage allObjectsPage, ClassFilterWithIndexParameters classFilterWithIndexParameters) throws IOException {
        HeapObjectType arrayType = classFilterWithIndexParameters.getArrayType();
        int minimumArraySize = classFilterWithIndexParameters.getMinimumSize();

        // Primitive array contents are only examined when the heap cache is enabled, while object
        // arrays are examined in either case.
        boolean primitiveDataAvailable = heap.isCacheEnabled() || arrayType == HeapObjectType.OBJECT_ARRAY;

        if (!primitiveDataAvailable) {
            return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));
        } else {
            NullSink nullSink = new NullSink();
            // Only the running checksum and byte count are kept, because NullSink drops the
            // written bytes, so the first pass does not hold any array contents in memory.
            ChecksumOutputStream os = new ChecksumOutputStream(nullSink, new Adler32());
            HeapDataWriter writer = new HeapDataWriter(os, heap.getStatus());
            // Each key maps to itself, so a lookup made with the reusable probe returns the stored
            // instance whose entries list is then extended.
            Map<ArrayGroup, ArrayGroup> arrayMap = new HashMap<ArrayGroup, ArrayGroup>();

            // The array map is a map to collect all arrays that are potential duplicates.
            // Arrays are grouped by the checksum of their content and their size.
            // If a group has several entries, we will do an in-depth analysis later.

            // So let's start looping through all objects in the set
            ArrayGroup reuseArrayGroup = new ArrayGroup();

            // With an empty page the loop body never runs, so the division by objectCount in the
            // progress call is never reached.
            int objectCount = allObjectsPage.size();
            long processedCount = 0;
            IntIterator iterator = allObjectsPage.iterator();
            while (iterator.hasNext()) {
                // The first pass covers 0 to 50 percent of progress, for example object 500 of
                // 1000 reports 500 * 50 / 1000 = 25.
                heap.reportProgress(ProgressState.CREATING_DATA_SET, (++processedCount) * 50 / objectCount);

                int objectID = iterator.next();
                HeapEntry heapEntry = heap.readHeapItem(objectID);
                // The minimum is compared against the shallow size of the array, not its element
                // count.
                if (heapEntry.getType() == arrayType && heapEntry.getShallowSize() >= minimumArraySize) {
                    // Now load the array
                    ArrayElement arrayElement = (ArrayElement) heap.readItem(heapEntry, null);
                    if (arrayElement != null) {
                        // Resetting before each array makes the checksum and byte count cover only
                        // this array.
                        os.reset();
                        arrayElement.readElement(writer, 0, Long.MAX_VALUE);

                        // Object arrays for which nothing was written are skipped.
                        if (arrayType == HeapObjectType.OBJECT_ARRAY && os.getByteCount() <= 0) {
                            continue;
                        }

                        int checkSum = (int) os.getChecksum();
                        // The probe is mutated in place to avoid one allocation per array, and it
                        // must never be stored in the map, which is why a fresh ArrayGroup is
                        // created when the lookup misses.
                        ArrayGroup arrayMapKey = reuseArrayGroup.update(checkSum, arrayElement.getSize());
                        ArrayGroup arrayGroup = arrayMap.get(arrayMapKey);
                        if (arrayGroup == null) {
                            arrayGroup = new ArrayGroup(checkSum, arrayElement.getSize());
                            arrayMap.put(arrayGroup, arrayGroup);
                        }

                        arrayGroup.add(objectID);
                    }
                }
            }

            // We now create an ArrayList sorted by total size of all entries in each group
            List<ArrayGroup> array = new ArrayList<ArrayGroup>();
            for (ArrayGroup arrayGroup : arrayMap.values()) {
                // Buckets with a single array cannot hold duplicates and are dropped here, before
                // sorting.
                if (arrayGroup.entries.size() > 1) {
                    array.add(arrayGroup);
                }
            }
            // Dropping the reference lets the map, which holds every candidate array, be collected
            // before the memory-heavy second pass.
            arrayMap = null;
            // compareTo orders groups by size times member count, largest first, for example 3
            // arrays of size 100 (300) come before 10 arrays of size 20 (200).
            Collections.sort(array);

            // We need to determine how many elements the groups will have overall in order to report the
            // progress of the second round later.
            int elementCount = 0;
            long elementProgress = 0;
            // Only the groups the second pass will visit are counted, so that its progress ends at
            // exactly 100.
            for (int i = 0; i < array.size() && i < MAX_GROUP_COUNT; i++) {
                ArrayGroup group = array.get(i);
                elementCount += group.entries.size();
            }

            // Let's construct the resulting set
            HeapDumpSetCollection heapDumpSetCollection = new HeapDumpSetCollection();

            // for each of these arrays we want to determine the number of duplicates that have exactly the same content
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // This writer keeps the full serialized bytes, because exact equality is decided on
            // them rather than on the checksum.
            HeapDataWriter bosWriter = new HeapDataWriter(bos, heap.getStatus());

            for (int i = 0; i < array.size() && i < MAX_GROUP_COUNT; i++) {
                // Those arrays are in a group that all have the same size and checksum
                ArrayGroup arrayGroup = array.get(i);
                if (arrayGroup.entries.size() > 1) {
                    // We are determining the exact equality of the arrays; truncated arrays are only compared with truncated ones.
                    Map<ArrayKey, IntArrayBuilder> map = new HashMap<ArrayKey, IntArrayBuilder>();

                    IntIterator arrayIterator = arrayGroup.entries.iterator();
                    while (arrayIterator.hasNext()) {
                        // The second pass covers 50 to 100 percent of progress, for example
                        // element 30 of 60 reports 50 + 30 * 50 / 60 = 75.
                        heap.reportProgress(ProgressState.CREATING_DATA_SET, 50 + (++elementProgress) * 50 / elementCount);
                        
                        int objectID = arrayIterator.next();
                        ArrayElement arrayElement = (ArrayElement) heap.readByType(arrayType, objectID);
                        if (arrayElement != null) {
                            bos.reset();
                            arrayElement.readElement(bosWriter, 0, Long.MAX_VALUE);

                            // The type is resolved before getTypeName is read for the label on the
                            // next line.
                            arrayElement.resolveType(heap.getObjectResolver());

                            String key = (arrayElement.isTruncated() ? "first 10000 entries of " : "") + arrayElement.getTypeName() + " with size " + arrayElement.getSize();
                            // The label is not part of equality, so arrays with the same bytes and
                            // the same truncation flag share one group under the label of the
                            // first of them.
                            ArrayKey arrayKey = new ArrayKey(bos.toByteArray(), arrayElement.isTruncated(), key);
                            IntArrayBuilder contentGroup = map.get(arrayKey);
                            if (contentGroup == null) {
                                contentGroup = new IntArrayBuilder();
                                map.put(arrayKey, contentGroup);
                            }
                            contentGroup.add(objectID);
                        }
                    }

                    // Now we have the map with all entries of the same size, duplicate checksum and duplicate content.
                    // Let's add those, too.
                    for (Map.Entry<ArrayKey, IntArrayBuilder> entry : map.entrySet()) {
                        IntArrayBuilder group = entry.getValue();
                        // Bytes that are shared by only one array of the bucket are a checksum
                        // collision, not a duplicate, and are not reported.
                        if (group.size() > 1) {
                            ObjectPage objects = heap.createResultSet(false);
                            IntIterator objIterator = group.iterator();
                            while (objIterator.hasNext()) {
                                int objectID = objIterator.next();
                                HeapEntry heapEntry = heap.readHeapItem(objectID);
                                objects.addPageFrom(heapEntry, objectID);
                            }
                            heapDumpSetCollection.addEntry(entry.getKey().label, objects);
                        }
                    }
                }
            }

            if (heapDumpSetCollection.getEntries().size() == 0) {
                // The message names the array type and the minimum size so that an empty result
                // can be told apart from unavailable data.
                heapDumpSetCollection.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.with.minimum.size.1", arrayType.getJavaName(), minimumArraySize));
            }

            // The result is flagged as capped when more candidate groups existed than the second
            // pass examined.
            heapDumpSetCollection.setCapped(array.size() > MAX_GROUP_COUNT);

            heapDumpSetCollection.getEntries().sort(HeapDumpSetCollection.ENTRY_ORDER);
            heapDumpSetCollection.setGroupsColumn(CoreMessages.getString("duplicate.arrays.column"));

            return heapDumpSetCollection;
        }
    }

    /**
     * Key for the exact-content grouping, where equality and hash depend only on the serialized
     * bytes and the truncation flag and the label only travels with the key.
     */
    private static class ArrayKey {
        private byte[] content;
        private boolean truncated;
        String label;

        private ArrayKey(byte[] content, boolean truncated, String label) {
            this.content = content;
            this.truncated = truncated;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrayKey arrayKey = (ArrayKey) o;

            if (truncated != arrayKey.truncated) return false;
            if (!Arrays.equals(content, arrayKey.content)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = content != null ? Arrays.hashCode(content) : 0;
            result = 31 * result + (truncated ? 1 : 0);
            return result;
        }
    }

    /**
     * Bucket for the first pass, where equality and hash use only the checksum and the converted
     * element count, and entries collects the object ids that fall into the bucket.
     */
    private static class ArrayGroup implements Comparable {
        int hash;
        int size;
        IntArrayBuilder entries = new IntArrayBuilder(1);

        private ArrayGroup(int hash, long size) {
            this.hash = hash;
            // The long size is converted to an int through HeapValueCodec.toInt before it is used
            // in equality, hashing and ordering.
            this.size = HeapValueCodec.toInt(size, HeapAnalysis.DEFAULT_ID_BYTES);
        }

        public ArrayGroup() {
        }

        /**
         * Overwrites both key fields and returns this same instance, so the caller can use it
         * directly as a lookup probe.
         */
        public ArrayGroup update(int hash, long size) {
            this.hash = hash;
            this.size = HeapValueCodec.toInt(size, HeapAnalysis.DEFAULT_ID_BYTES);
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrayGroup that = (ArrayGroup) o;

            if (hash != that.hash) return false;
            if (size != that.size) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = hash;
            result = 31 * result + size;
            return result;
        }

        public void add(int id) {
            entries.add(id);
        }

        public int compareSavings(ArrayGroup other) {
            // Gives a negative result when this group has the larger size times member count,
            // which puts larger groups first in an ascending sort.
            return other.size * other.entries.size() - size * entries.size();
        }

        @Override
        public int compareTo(Object o) {
            return compareSavings((ArrayGroup) o);
        }
    }
}
