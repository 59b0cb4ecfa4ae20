/*
 * Finds java.lang.String instances with identical text, using the same two-pass scheme as for
 * arrays. The first pass checksums each String's backing array and buckets the Strings by
 * checksum, length, representation kind and number of elements read. The second pass reads the
 * text of each member in the first 500 buckets, taken in order of length times count, and splits
 * them by exact contents. The field indices for the length, value, offset and coder of a String
 * come from heap.getListeners(), and which of them are present selects one of three ways to locate
 * the backing array. addEntry does the checksumming and bucketing that all three ways share. Each
 * exact group becomes an entry sized by the length of its shown text, with a total-size detail,
 * and the entries are sorted by count times size.
 */
package com.zendeno.core.dataset;

import com.zendeno.agent.dump.HeapDataWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collection.primitive.IntArrayBuilder;
import com.zendeno.core.util.io.NullSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

public class DuplicateStringInspection {

    // This is the maximum number of duplicate String groups that we process in depth.
    private static final int MAX_GROUP_COUNT = 500;

    private HeapAnalysis heap;

    public DuplicateStringInspection(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Returns a HeapDumpSetCollection of duplicate String groups, or a collection holding only a
     * message when the cache is disabled, the String class was not recognised, or nothing was
     * duplicated.
     */
    public ProfilingData findDuplicateStrings(ObjectPage allObjectsPage, int minimumArrayLength) throws IOException {
        boolean primitiveDataAvailable = heap.isCacheEnabled();
        if (!primitiveDataAvailable) {
            return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));
        } else {
            // These indices are looked up once, and each branch of the scan uses them to pick
            // values out of the String's field data list; -1 marks a field that is absent.
            int stringChecksumOffset = heap.getListeners().getOffsetField();
            int stringArrayIdOffset = heap.getListeners().getValueField();
            int stringArrayLengthOffset = heap.getListeners().getCountField();
            int arrayRepresentationOffset = heap.getListeners().getCoderField();
            boolean compactStrings = heap.getListeners().isCompactStrings();

            // Without the index of the String's value field, no analysis is possible.
            if (heap.getListeners().getValueField() == -1) {
                return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.did.not.recognize.string.class"));
            } else {
                NullSink nullSink = new NullSink();
                ChecksumOutputStream os = new ChecksumOutputStream(nullSink, new Adler32());
                HeapDataWriter writer = new HeapDataWriter(os, heap.getStatus());
                // Each key maps to itself, so addEntry can look up with the reusable probe and get
                // back the stored group.
                Map<StringGroup, StringGroup> stringMap = new HashMap<StringGroup, StringGroup>();

                // The string map is a map to collect all Strings that are potential duplicates.
                // Strings are grouped by checksum, length, representation and dumped size.
                // If a group has several entries, we will do an in-depth analysis later.

                // So let's start looping through all objects in the set
                StringGroup reuseStringGroup = new StringGroup();

                int objectCount = allObjectsPage.size();
                long processedCount = 0;
                IntIterator iterator = allObjectsPage.iterator();
                while (iterator.hasNext()) {
                    heap.reportProgress(ProgressState.CREATING_DATA_SET, (++processedCount) * 50 / objectCount);

                    int objectID = iterator.next();
                    HeapEntry heapEntry = heap.readHeapItem(objectID);
                    // Only instances whose class name is exactly java.lang.String are considered,
                    // and entries without class info are skipped before the name is read.
                    if (heapEntry.getType() == HeapObjectType.INSTANCE && heapEntry.getObject() != null && heapEntry.getObject().getClassName().equals("java.lang.String")) {
                        // This branch is taken when both the count and the value field are
                        // present: the count gives the length and the offset field gives the index
                        // in the backing array where reading starts.
                        if (stringArrayLengthOffset > -1 && stringArrayIdOffset > -1) {
                            ReferenceValue refVal = (ReferenceValue) heap.loadItem(objectID, true);
                            int length = (Integer) refVal.getData().get(stringArrayLengthOffset);
                            if (length >= minimumArrayLength) {
                                int offset = (Integer) refVal.getData().get(stringChecksumOffset);
                                // The value reference is stored as a Long and narrowed to an int
                                // id, and -1 means there is no backing array to read.
                                int referencedID = ((Long) refVal.getData().get(stringArrayIdOffset)).intValue();

                                if (referencedID != -1) {
                                    ArrayElement arrayElement = (ArrayElement) heap.readItemAt(referencedID);
                                    if (arrayElement != null) {
                                        // This representation is marked with kind -1, and the read
                                        // begins at the String's own offset into the shared array.
                                        addEntry(os, writer, stringMap, reuseStringGroup, objectID, length, offset, (byte) -1, arrayElement);
                                    }
                                }
                            }
                        } else if (stringArrayLengthOffset > -1) {
                            // This branch is taken when the count field exists but the first
                            // branch's condition failed, and here the sign of the count is used as
                            // a flag as well as a length.
                            ReferenceValue refVal = (ReferenceValue) heap.loadItem(objectID, true);
                            int length = (Integer) refVal.getData().get(stringArrayLengthOffset);
                            // With compact strings enabled, a non-negative length marks a compact String.
                            boolean isCompact = compactStrings && length >= 0;
                            if (length < 0) {
                                // For example, a count of -2147483643, which is 0x80000005,
                                // becomes 5.
                                length = length & 0x7fffffff; // mask out the sign bit
                            }

                            if (length >= minimumArrayLength) {
                                int referencedID = ((Long) refVal.getData().get(stringArrayIdOffset)).intValue();

                                if (referencedID != -1) {
                                    ArrayElement arrayElement = (ArrayElement) heap.readItemAt(referencedID);
                                    if (arrayElement != null) {
                                        // Reading starts at index 0, and the kind is -3 when the
                                        // count marked a compact String and -1 otherwise.
                                        addEntry(os, writer, stringMap, reuseStringGroup, objectID, length, 0, isCompact ? (byte) -3 : (byte) -1, arrayElement);
                                    }
                                }
                            }
                        } else {
                            // Without a count field, the length is taken from the backing array
                            // itself, and the coder decides how that length is measured.
                            int size = -1;
                            byte arrayRepresentation = -1;

                            int arrayReferenceId;
                            // When a coder field exists, both the array reference and the coder
                            // byte come from the instance fields, and otherwise the listener
                            // resolves the array id directly.
                            if (arrayRepresentationOffset > -1) {
                                ReferenceValue refVal = (ReferenceValue) heap.loadItem(objectID, true);
                                arrayReferenceId = ((Long) refVal.getData().get(stringArrayIdOffset)).intValue();
                                arrayRepresentation = (Byte) refVal.getData().get(arrayRepresentationOffset);
                            } else {
                                arrayReferenceId = heap.getListeners().getValueArrayId(objectID);
                            }

                            if (arrayReferenceId != -1) {
                                HeapItem heapItem = heap.readItemAt(arrayReferenceId);
                                if (heapItem instanceof ArrayElement) {
                                    ArrayElement arrayElementToProcess = (ArrayElement) heapItem;
                                    // With coder 1 the element count is halved for the minimum
                                    // check only, for example 20 elements count as 10 characters,
                                    // while addEntry still gets the full count of 20.
                                    size = arrayRepresentation == 1 ? arrayElementToProcess.getElementCount() / 2 : arrayElementToProcess.getElementCount();

                                    if (size >= minimumArrayLength) {
                                        addEntry(os, writer, stringMap, reuseStringGroup, objectID, arrayElementToProcess.getElementCount(), 0, arrayRepresentation, arrayElementToProcess);
                                    }
                                }
                            }
                        }
                    }
                }

                // We now create an ArrayList sorted by total size of all entries in each group
                List<StringGroup> array = new ArrayList<StringGroup>();
                for (StringGroup stringGroup : stringMap.values()) {
                    if (stringGroup.entries.size() > 1) {
                        array.add(stringGroup);
                    }
                }
                // Dropping the map lets all single-entry buckets be collected before the second
                // pass.
                stringMap = null;
                // Groups are sorted by length times member count, largest first, and only the
                // first 500 are examined in depth.
                Collections.sort(array);

                // We need to determine how many elements the groups will have overall in order to report the
                // progress of the second round later.
                int elementCount = 0;
                long elementProgress = 0;
                // Only the groups the second pass visits are counted, so that its progress ends at
                // 100.
                for (int i = 0; i < array.size() && i < MAX_GROUP_COUNT; i++) {
                    StringGroup group = array.get(i);
                    elementCount += group.entries.size();
                }

                // Let's construct the resulting set
                HeapDumpSetCollection heapDumpSetCollection = new HeapDumpSetCollection();
                // One extra column is declared here, and each entry fills it through addDetail.
                heapDumpSetCollection.setColumns(new HeapDumpSetCollection.Column[] {
                        new HeapDumpSetCollection.Column(CoreMessages.getString("total.size.column"), true)
                });

                // for each of these Strings we want to determine the number of duplicates that have exactly the same content
                for (int i = 0; i < array.size() && i < MAX_GROUP_COUNT; i++) {
                    // Those Strings are in a group that all have the same size and checksum
                    StringGroup stringGroup = array.get(i);
                    if (stringGroup.entries.size() > 1) {
                        Map<StringKey, IntArrayBuilder> map = new HashMap<StringKey, IntArrayBuilder>();

                        IntIterator stringIterator = stringGroup.entries.iterator();
                        while (stringIterator.hasNext()) {
                            heap.reportProgress(ProgressState.CREATING_DATA_SET, 50 + (++elementProgress) * 50 / elementCount);

                            int objectID = stringIterator.next();

                            // Every member of a bucket is read with the same dumped size and kind,
                            // so the texts compared on the next lines are the same length and of
                            // the same representation.
                            String contents = heap.getListeners().readContents(objectID, stringGroup.dumpedSize, stringGroup.kind);

                            // The limit comes from savedBytes: it is -1 when the whole String was
                            // dumped and otherwise the number of characters read, so complete
                            // texts never match truncated ones.
                            StringKey stringKey = new StringKey(contents, stringGroup.savedBytes());
                            IntArrayBuilder contentGroup = map.get(stringKey);
                            if (contentGroup == null) {
                                contentGroup = new IntArrayBuilder();
                                map.put(stringKey, contentGroup);
                            }
                            contentGroup.add(objectID);
                        }

                        // Now we have the map with all entries of the same size, duplicate checksum and duplicate content.
                        // Let's add those, too.
                        for (Map.Entry<StringKey, IntArrayBuilder> entry : map.entrySet()) {
                            IntArrayBuilder group = entry.getValue();
                            // Texts that are shared by only one String of the bucket are checksum
                            // collisions, not duplicates, and are dropped.
                            if (group.size() > 1) {
                                ObjectPage objects = heap.createResultSet(false);
                                IntIterator objIterator = group.iterator();
                                while (objIterator.hasNext()) {
                                    int objectID = objIterator.next();
                                    HeapEntry heapEntry = heap.readHeapItem(objectID);
                                    objects.addPageFrom(heapEntry, objectID);
                                }

                                // The size is the length of the shown text, the detail is that length times the number of duplicates.
                                HeapDumpSetCollection.Entry heapDumpSetEntry = heapDumpSetCollection.addEntry(entry.getKey().describe(), objects);
                                // This is the length of the shown label, so for a truncated String
                                // it includes the surrounding prefix and quotes, for example "abc"
                                // gives 3.
                                int size = entry.getKey().describe().length();
                                heapDumpSetEntry.setSize(size);

                                // Multiplying by 1L first keeps the product in long arithmetic,
                                // for example a size of 3 and 4 duplicates give a detail of 12.
                                heapDumpSetEntry.addDetail(1L * size * objects.getObjectCount());
                            }
                        }
                    }
                }

                if (heapDumpSetCollection.getEntries().size() == 0) {
                    heapDumpSetCollection.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.strings"));
                }

                heapDumpSetCollection.setCapped(array.size() > MAX_GROUP_COUNT);

                // The default sort order is a sort order by total size.
                heapDumpSetCollection.getEntries().sort((o1, o2) -> Integer.compare(o2.getHeapDumpSetData().getInstanceCount() * ((int) o2.getSize()), o1.getHeapDumpSetData().getInstanceCount() * ((int) o1.getSize())));
                heapDumpSetCollection.configureColumns(CoreMessages.getString("duplicate.string.column"), CoreMessages.getString("string.length.column") , false);

                return heapDumpSetCollection;
            }
        }
    }

    /**
     * Checksums up to length elements of the backing array, starting at offset, and records
     * objectID in the bucket keyed by checksum, length, kind and the number of elements actually
     * read.
     */
    private void addEntry(ChecksumOutputStream os, HeapDataWriter writer, Map<StringGroup, StringGroup> stringMap, StringGroup reuseStringGroup, int objectID, int length, int offset, byte arrayRepresentation, ArrayElement arrayElement) throws IOException {
        os.reset();

        int dumpedSize;
        // Kind -3 is the one assigned by the compact-strings branch of the scan.
        if (arrayRepresentation == -3) {
            // Compact strings: read half the length, rounded up.
            int readLen = length / 2 + length % 2;
            int read = (int) arrayElement.readElement(writer, offset, readLen);

            // For example, with length 5 and readLen 3, reading all 3 gives a dumpedSize of 5,
            // while reading only 2 gives 4.
            if (read == readLen) {
                // Everything was read.
                dumpedSize = length;
            } else {
                dumpedSize = read * 2;
            }
        } else {
            // For the other kinds, dumpedSize is whatever count readElement reports, which can be
            // less than length.
            dumpedSize = (int) arrayElement.readElement(writer, offset, length);
        }

        int stringChecksum = (int) os.getChecksum();
        // The probe is mutated in place and never stored, and a fresh StringGroup is created when
        // the lookup misses.
        StringGroup stringMapKey = reuseStringGroup.update(stringChecksum, length, arrayRepresentation, dumpedSize);
        StringGroup stringGroup = stringMap.get(stringMapKey);
        if (stringGroup == null) {
            stringGroup = new StringGroup(stringChecksum, length, arrayRepresentation, dumpedSize);
            stringMap.put(stringGroup, stringGroup);
        }

        stringGroup.add(objectID);
    }

    /**
     * Key for the exact grouping, where equality and hash use both the text and the read limit.
     */
    private static class StringKey {
        private String text;
        private int limit;

        private StringKey(String text, int limit) {
            this.text = text;
            this.limit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringKey stringKey = (StringKey) o;

            if (limit != stringKey.limit) return false;
            if (!Objects.equals(text, stringKey.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + limit;
            return result;
        }

        /**
         * Gives the label shown for an entry, for example limit 4 and text abcd give: first 4
         * chars of "abcd".
         */
        public String describe() {
            if (limit == -1) {
                return text;
            } else {
                return "first " + limit + " chars of \"" + text + "\"";
            }
        }
    }

    /**
     * Bucket for the first pass, where all four key fields take part in equality and hashing, so
     * Strings only share a bucket if they were read the same way.
     */
    private static class StringGroup implements Comparable {
        int checksum;
        int size;
        private int dumpedSize;     // number of elements actually read; may differ from "size"
        IntArrayBuilder entries = new IntArrayBuilder(1);
        /**
         * Holds the representation byte given to addEntry: -1, -3 or the coder value read from the
         * instance.
         */
        byte kind;

        private StringGroup(int checksum, int size, byte kind, int dumpedSize) {
            this.checksum = checksum;
            this.size = size;
            this.kind = kind;
            this.dumpedSize = dumpedSize;
        }

        public StringGroup() {
        }

        public StringGroup update(int checksum, int size, byte kind, int dumpedSize) {
            this.checksum = checksum;
            this.size = size;
            this.kind = kind;
            this.dumpedSize = dumpedSize;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringGroup that = (StringGroup) o;

            if (checksum != that.checksum) return false;
            if (size != that.size) return false;
            if (kind != that.kind) return false;
            if (dumpedSize != that.dumpedSize) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = checksum;
            result = 31 * result + size;
            result = 31 * result + (int) kind;
            result = 31 * result + dumpedSize;
            return result;
        }

        public void add(int id) {
            entries.add(id);
        }

        /**
         * Gives a negative result when this group has the larger size times member count, so an
         * ascending sort puts it first.
         */
        public int compareSavings(StringGroup other) {
            return other.size * other.entries.size() - size * entries.size();
        }

        @Override
        public int compareTo(Object o) {
            return compareSavings((StringGroup) o);
        }

        /**
         * Returns -1 when the whole String was dumped, and otherwise the number of characters that
         * were actually read.
         */
        public int savedBytes() {
            if (dumpedSize != size) {
                // The String's dumped size is different to its actual size.
                if (kind != -1 && kind != 0 && kind != -3) {
                    // Other representations: take half the dumped size
                    return dumpedSize / 2;
                } else {
                    // For kinds -1, 0 and -3, the dumped size is already counted in characters.
                    return dumpedSize;
                }
            }

            return -1;
        }
    }
}
