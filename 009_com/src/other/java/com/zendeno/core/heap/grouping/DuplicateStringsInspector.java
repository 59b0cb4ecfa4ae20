/*
 * Finds String instances in a group whose contents occur more than once and reports each repeated
 * text as a row. The first pass reads each string's length, value array and coder according to the
 * heap's string layout, and drops strings shorter than the threshold. It files each remaining
 * string under a DuplicateGroup keyed by a checksum of its characters, its length, its coder and
 * its serialized size. The second pass takes the buckets with several members, at most 500 of them
 * and largest wasted space first, reads their actual text and splits them by it. Progress runs
 * from 0 to 50 in the first pass and from 50 to 100 in the second.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.io.ObjectIdWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.HeapInstance;
import com.zendeno.core.heap.InstanceFields;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.heapdump.HeapDump;
import com.zendeno.core.heapdump.ObjectGroup;
import com.zendeno.core.heapdump.layout.FieldLayout;
import com.zendeno.core.heapdump.model.HeapEntry;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.results.MessageResult;
import com.zendeno.core.source.results.SessionEvent;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.ints.IntList;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

public class DuplicateStringsInspector {
    private HeapDump snapshot;

    public DuplicateStringsInspector(HeapDump snapshot) {
        this.snapshot = snapshot;
    }

    public SessionEvent findDuplicateStrings(ObjectGroup group, int threshold) throws IOException {
        if (!snapshot.hasPrimitiveData()) return new MessageResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

        // A field index of -1 means the String layout has no such field; these indexes choose
        // which of the three layout branches below reads each string.
        int offsetIdx = snapshot.stringLayout().offsetFieldIndex();
        int valueIdx = snapshot.stringLayout().valueFieldIndex();
        int countIdx = snapshot.stringLayout().countFieldIndex();
        int coderIdx = snapshot.stringLayout().coderFieldIndex();
        boolean compactStrings = snapshot.stringLayout().compactStrings();

        if (snapshot.stringLayout().valueFieldIndex() == -1) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.did.not.recognize.string.class"));
        }

        // Strings are grouped by an Adler32 checksum of their serialized characters together with
        // their length, coder and serialized size.
        ChecksumOutputStream checksumStream = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        ObjectIdWriter oidWriter = new ObjectIdWriter(checksumStream, snapshot.idSize());
        // Keys and values are the same DuplicateGroup objects, so a probe equal to a stored group
        // retrieves the stored instance with its id list.
        Map<DuplicateGroup,DuplicateGroup> lookupTable = new HashMap<DuplicateGroup, DuplicateGroup>();
        // This single probe is reset by recordOccurrence for each string instead of allocating a
        // new key, and it is itself never stored.
        DuplicateGroup lookup = new DuplicateGroup();
        byte coder;

        long currentCount = 0;
        int total = group.totalCount();
        for (IdIterator ids = group.ids(); ids.hasNext(); ) {
            snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount += 1) * 50)/total);
            int stringId = ids.next();
            HeapEntry entry = snapshot.getEntry(stringId);
            FieldLayout fieldLayout = snapshot.fieldLayout();

            if (entry.kind() == NodeKind.INSTANCE && entry.classDescriptor() != null && entry.classDescriptor().name().equals("java.lang.String")) {
                if (countIdx > -1 && offsetIdx > -1) {
                    // string layout with offset and count fields referencing a character array
                    InstanceFields fields = (InstanceFields) snapshot.objectFields(stringId, true);
                    int len = (Integer) fields.valuesOf(fieldLayout).get(countIdx);

                    // filter out small strings
                    if (len < threshold) continue;

                    // The offset is passed along so that the checksum covers only the count
                    // characters starting at offset in the value array.
                    int offset = (Integer) fields.valuesOf(fieldLayout).get(offsetIdx);
                    int charArrayId = ((Long) fields.valuesOf(fieldLayout).get(valueIdx)).intValue();
                    // A value id of -1 or a null array object skips the string.
                    if (charArrayId == -1) continue;
                    HeapInstance charInst = (HeapInstance) snapshot.objectAt(charArrayId);
                    if (charInst == null) continue;
                    // Coder -1 marks a layout without a coder field; wastedSize treats it like
                    // coder 0.
                    coder = -1;

                    recordOccurrence(checksumStream, oidWriter, lookupTable, lookup, stringId, len, offset, coder, charInst);

                } else if (countIdx > -1) {
                    // string layout with a count field whose sign bit marks non-compacted strings

                    InstanceFields fields = (InstanceFields) snapshot.objectFields(stringId, true);
                    int len = (Integer) fields.valuesOf(fieldLayout).get(countIdx);
                    // A set sign bit marks a non-compacted string, and clearing it recovers the
                    // length: 0x80000005 becomes 5 with coder -1. A non-negative count with
                    // compact strings enabled gets coder -3.
                    boolean compacted = compactStrings && len >= 0;
                    if (len < 0) len = len & Integer.MAX_VALUE;

                    // filter out small strings
                    if (len < threshold) continue;

                    int charArrayId = ((Long) fields.valuesOf(fieldLayout).get(valueIdx)).intValue();
                    if (charArrayId == -1) continue;
                    HeapInstance charInst = (HeapInstance) snapshot.objectAt(charArrayId);
                    if (charInst == null) continue;
                    coder = compacted ? (byte) -3 : (byte) -1;

                    recordOccurrence(checksumStream, oidWriter, lookupTable, lookup, stringId, len, 0, coder, charInst);

                } else {
                    // string layout without a count field, the length is taken from the value array

                    int charArrayId;
                    // When a coder field exists, its value becomes the group kind; otherwise the
                    // layout supplies the value array id and the coder is -1.
                    if (coderIdx > -1) {
                        InstanceFields fields = (InstanceFields) snapshot.objectFields(stringId, true);
                        charArrayId = ((Long) fields.valuesOf(fieldLayout).get(valueIdx)).intValue();
                        coder = ((Byte) fields.valuesOf(fieldLayout).get(coderIdx));
                    } else {
                        // no coder field, look up the value array directly
                        charArrayId = snapshot.stringLayout().valueIdOf(stringId);
                        coder = -1;
                    }

                    if (charArrayId == -1) continue;
                    if (!(snapshot.objectAt(charArrayId) instanceof HeapInstance charInst)) continue;
                    // Coder 1 uses two array elements per character, so an array of size 20 holds
                    // 10 characters; other coders count one character per element.
                    int len = coder == 1 ? charInst.size()/2 : charInst.size();

                    // filter out small strings
                    if (len < threshold) continue;

                    // This branch passes the array size rather than the character count as len, so
                    // the group's size is counted in array elements.
                    recordOccurrence(checksumStream, oidWriter, lookupTable, lookup, stringId, charInst.size(), 0, coder, charInst);
                }
            }
        }

        List<DuplicateGroup> duplicateStringGroups = new ArrayList<DuplicateGroup>();


        for (DuplicateGroup duplicateGroup : lookupTable.values()) {
            if (duplicateGroup.ids.size() > 1) duplicateStringGroups.add(duplicateGroup);
        }
        lookupTable = null;

        // largest groups first
        Collections.sort(duplicateStringGroups);

        // Only the first 500 buckets after sorting are expanded; setTruncated below reports
        // whether more existed.
        int truncationLimit = 500;
        int totalDuplicates = 0;
        // totalDuplicates counts the ids in those buckets and is the denominator for second-pass
        // progress, which runs from 50 to 100.
        for (int i = 0; i < duplicateStringGroups.size() && i < truncationLimit; i++) {
            totalDuplicates += duplicateStringGroups.get(i).ids.size();
        }
        currentCount = 0;
        MessageResult result = new MessageResult();
        result.setColumns(new MessageResult.ReportColumn[]{new MessageResult.ReportColumn(CoreMessages.getString("total.size.column"), true)});

        // Strings with equal checksums are split up again by their actual text.
        for (int i = 0; i < duplicateStringGroups.size() && i < truncationLimit; i++) {
            DuplicateGroup duplicateGroup = duplicateStringGroups.get(i);
            if (duplicateGroup.ids.size() > 1) {
                Map<DuplicateStringKey,IntList> duplicateGroupIds = new HashMap<DuplicateStringKey,IntList>();
                for (IdIterator iter = duplicateGroup.ids.iterator(); iter.hasNext(); ) {
                    currentCount += 1;
                    snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount * 50)/totalDuplicates) + 50);
                    int stringId = iter.next();
                    String string = snapshot.stringLayout().stringAt(stringId, duplicateGroup.dataSize, duplicateGroup.kind);
                    // wastedSize is the same for every member of a bucket, so within a bucket
                    // these keys differ only by text.
                    DuplicateStringKey key = new DuplicateStringKey(string, duplicateGroup.wastedSize());
                    IntList list = duplicateGroupIds.get(key);
                    if (list == null) {
                        list = new IntList();
                        duplicateGroupIds.put(key, list);
                    }
                    list.add(stringId);
                }

                // add a row for every text that occurs more than once
                for (Map.Entry<DuplicateStringKey, IntList> duplicateGroupEntry : duplicateGroupIds.entrySet()) {
                    IntList intList = duplicateGroupEntry.getValue();
                    if (intList.size() > 1) {
                        ObjectGroup dupGroup = snapshot.newGroup(false);
                        for (IdIterator iter = intList.iterator(); iter.hasNext(); ) {
                            int stringId = iter.next();
                            dupGroup.add(snapshot.getEntry(stringId), stringId);
                        }

                        MessageResult.ReportRow row = result.addRow(duplicateGroupEntry.getKey().describe(), dupGroup);
                        // The length is taken from the displayed description, which includes the
                        // "first N chars of" wording when the key carries a prefix length.
                        int length = duplicateGroupEntry.getKey().describe().length();
                        row.setLength(length);
                        // The length is widened to long before multiplying; a 40-character text in
                        // 3 strings gives 120.
                        long totalSize = (long) length * dupGroup.size();
                        row.setTotalSize(totalSize);
                    }
                }
            }
        }

        if (result.rows().size() == 0) {
            result.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.strings"));
        }
        result.setTruncated(duplicateStringGroups.size() > truncationLimit);
        // Rows sort in descending order of group count times totalSize. A row with count 3 and
        // totalSize 30 scores 90 and comes before a row with count 2 and totalSize 40, which
        // scores 80.
        Collections.sort(result.rows(), (r1, r2) -> {
            return Integer.compare(r2.group().count() * (int) r2.totalSize(), r1.group().count() * (int) r1.totalSize());
        });
        result.setHeaders(CoreMessages.getString("duplicate.string.column"), CoreMessages.getString("string.length.column"), false);
        return result;
    }

    /**
     * Checksums one string's characters and adds its id to the matching bucket, creating the
     * bucket the first time its key appears. The characters reach the checksum by being serialized
     * through oidWriter into checksumStream, and only the checksum and the returned size are kept.
     */
    private void recordOccurrence(ChecksumOutputStream checksumStream, ObjectIdWriter oidWriter, Map<DuplicateGroup, DuplicateGroup> lookupTable, DuplicateGroup lookup, int stringId, int len, int offset, byte coder, HeapInstance charInst) throws IOException {
        // reset the checksum before serializing the characters of this string
        checksumStream.reset();
        int size;
        if (coder == -3) {
            // compacted strings hold half as many array elements, rounded up
            int charArraySize = len/2 + len%2;
            size = (int) charInst.serializedSize(snapshot.fieldLayout(), oidWriter, offset, charArraySize);
            // If serialization yielded exactly charArraySize units, the string's length is
            // recorded instead. For example, len 7 reads 4 elements, and a size of 4 becomes 7;
            // any other size is doubled.
            if (size == charArraySize) {
                size = len;
            } else {
                size = size * 2;
            }
        } else {
            size = (int) charInst.serializedSize(snapshot.fieldLayout(), oidWriter, offset, len);
        }

        int checksum = (int) checksumStream.getValue();
        lookup.reset(checksum, len, coder, size);
        DuplicateGroup fromMap = lookupTable.get(lookup);
        if (fromMap == null) {
            // Only the probe is ever mutated, and a fresh DuplicateGroup goes into the map,
            // because a stored key that changed later could no longer be found by its hash.
            // Reassigning the parameter leaves the caller's probe free for the next string.
            lookup = new DuplicateGroup(checksum, len, coder, size);
            lookupTable.put(lookup, lookup);
        } else {
            lookup = fromMap;
        }
        lookup.addId(stringId);
    }

    // Since we extract the duplicate strings in a second pass, we don't need to store the actual serialized data in
    // the map.
    private static class DuplicateGroup implements Comparable {
        /**
         * address holds the checksum, size the length passed in, kind the coder and dataSize the
         * serialized size. These four fields define equality and the hash, while ids is left out
         * so a probe matches a stored bucket whatever ids it holds.
         */
        int address;
        int size;
        private int dataSize;
        IntList ids = new IntList(1);
        byte kind; // the coder, or -1 and -3 for layouts without a coder field

        private DuplicateGroup(int address, int size, byte kind, int dataSize) {
            this.address = address;
            this.size = size;
            this.kind = kind;
            this.dataSize = dataSize;
        }

        public DuplicateGroup() {
        }

        public DuplicateGroup reset(int address, int size, byte kind, int dataSize) {
            this.address = address;
            this.size = size;
            this.kind = kind;
            this.dataSize = dataSize;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DuplicateGroup that = (DuplicateGroup) o;

            if (address != that.address) return false;
            if (size != that.size) return false;
            if (kind != that.kind) return false;
            if (dataSize != that.dataSize) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = address;
            result = 31 * result + size;
            result = 31 * result + (int) kind;
            result = 31 * result + dataSize;
            return result;
        }

        public void addId(int id) {
            this.ids.add(id);
        }

        /**
         * Sorts in descending order of size times member count: length 50 in 10 strings (500)
         * comes before length 100 in 3 strings (300).
         */
        public int compareWastedSpace(DuplicateGroup other) {
            return (other.size * other.ids.size()) - (size * ids.size());
        }

        /**
         * When dataSize differs from size, this returns dataSize for coders -1, 0 and -3 and half
         * of it otherwise, so 40 with coder 1 gives 20. When the two are equal it returns -1,
         * which describe shows as the whole text.
         */
        public int wastedSize() {
            if (dataSize != size) {
                if (kind == -1 || kind == 0 || kind == -3) return dataSize;
                return dataSize/2;
            } else {
                return -1;
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareWastedSpace((DuplicateGroup) o);
        }
    }

    private static class DuplicateStringKey {
        private String text;
        /**
         * A prefixLength of -1 shows the whole text; any other value is shown as a prefix in
         * describe and takes part in equality, so the same text with different prefix lengths
         * forms separate rows.
         */
        private int prefixLength;

        private DuplicateStringKey(String text, int prefixLength) {
            this.text = text;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DuplicateStringKey that = (DuplicateStringKey) o;

            if (prefixLength != that.prefixLength) return false;
            // Objects.equals, together with the null check in hashCode, lets a null text act as an
            // ordinary key.
            if (!Objects.equals(text, that.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = (text != null ? text.hashCode() : 0);
            result = 31 * result + prefixLength;
            return result;
        }

        public String describe() {
            if (prefixLength == -1) return text;
            else return "first " + prefixLength + " chars of " + "\"" + text + "\"";
        }
    }
}
