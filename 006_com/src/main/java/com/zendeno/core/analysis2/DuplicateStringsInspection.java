/*
 * Finds java.lang.String instances in an object set that have equal contents and reports each such
 * group as an entry of a set collection. A first pass streams each qualifying string's characters
 * through a SerialWriter into an Adler32 ChecksumOutputStream. It files the string in a
 * StringGroup keyed by checksum, length and the value readValue returns. Groups with two or more
 * members are sorted by length times member count, and the top 500 are split again by their real
 * text into StringKey entries. The found field is written by FirstIndexVisitor and read back by
 * findValueArray, so each lookup overwrites it.
 */
package com.zendeno.core.analysis2;

import com.zendeno.agent.serial.SerialWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateStringsInspection {

    private HeapAnalysis heap;
    /**
     * Single-slot holder that FirstIndexVisitor writes a reference index into; findValueArray sets
     * it to -1 first, so -1 means no reference was reported.
     */
    int[] found = new int[1];


    public DuplicateStringsInspection(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Strings whose character count is below minLength are skipped. Progress runs from 0 to 50
     * percent in the first pass and from 50 to 100 in the second. Without eager primitive data the
     * character arrays cannot be read, so a collection holding only a message is returned.
     */
    public ProfilingData findDuplicateStrings(ObjectSet set, int minLength) throws IOException {
        if (!heap.isEager()) {
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
        }

        // Look for String instances of at least minLength and compute a checksum
        NullOutputStream out = new NullOutputStream();
        // The bytes end in a NullOutputStream, so only the running Adler32 checksum is kept and
        // nothing is buffered.
        ChecksumOutputStream cos = new ChecksumOutputStream(out, new Adler32());
        SerialWriter objectWriter = new SerialWriter(cos, heap.getVersion());

        Map<StringGroup, StringGroup> groups = new HashMap<StringGroup, StringGroup>();
        // A single StringGroup is reused by addToGroup as the lookup key through reset, so probing
        // the map allocates nothing; a new group is created only on a miss.
        StringGroup key = new StringGroup();
        // Positions of the count, offset and value fields among String's instance fields, or -1.
        // They are resolved on the first String seen and reused for every later one.
        int countIndex = -1;
        int offsetIndex = -1;
        int valueIndex = -1;

        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            // ++count * 50 / sz maps the first pass onto 0..50 percent; with sz 200 the 100th
            // object reports 25. count is a long, so the product cannot overflow int.
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 50 / sz);
            int strIndex = (int) header.next();
            // Only plain instances whose class name is exactly java.lang.String are examined.
            ObjectRecord info = heap.getHeapItem(strIndex);
            if (info.getKind() == HeapItemType.INSTANCE_OF_CLASS && info.getClassInfo() != null && info.getClassInfo().getClassName().equals("java.lang.String")) {
                // findFieldIndex searches only while the stored index is still -1.
                countIndex = findFieldIndex(countIndex, info.getClassInfo(), "count");
                offsetIndex = findFieldIndex(offsetIndex, info.getClassInfo(), "offset");
                valueIndex = findFieldIndex(valueIndex, info.getClassInfo(), "value");

                // A String class without a value field is skipped entirely.
                if (valueIndex > -1) {
                    // With count and offset fields, the string is the slice of length count
                    // starting at offset in the value array; otherwise the whole value array is
                    // the string.
                    if (countIndex > -1 && offsetIndex > -1) {
                        ReferenceNode item = (ReferenceNode) heap.loadItemWithLinks(strIndex);
                        int strLength = (Integer) item.getReferences().get(countIndex);
                        if (strLength < minLength) {
                            continue;
                        }
                        int strOffset = (Integer) item.getReferences().get(offsetIndex);
                        // The value field arrives as a Long reference, and -1 marks a null
                        // reference, which is skipped.
                        int valueRef = ((Long) item.getReferences().get(valueIndex)).intValue();
                        if (valueRef != -1) {
                            addToGroup(cos, objectWriter, groups, key, strIndex, strLength, strOffset, (ArrayElement) heap.getItem(valueRef, (ObjectSink) null));
                        }
                    }
                    else {
                        // In this layout the value array is taken as the first reference of the
                        // String, and its total count serves as the length.
                        int valueArrayIndex = findValueArray(strIndex);
                        if (valueArrayIndex != -1) {
                            HeapItemDump valueArrayItem = heap.getItem(valueArrayIndex, (ObjectSink) null);
                            // The first reference need not be an array, so its type is checked
                            // before use.
                            if (valueArrayItem instanceof ArrayElement) {
                                ArrayElement valueArray = (ArrayElement) valueArrayItem;
                                if (valueArray.getTotalCount() >= minLength) {
                                    addToGroup(cos, objectWriter, groups, key, strIndex, valueArray.getTotalCount(), 0, valueArray);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Iterate over all groups and keep the ones with more than 1 string
        List<StringGroup> biggestGroups = new ArrayList<StringGroup>();
        // A group with a single member cannot hold duplicates.
        for (StringGroup group : groups.values()) {
            if (group.members.size() > 1) {
                biggestGroups.add(group);
            }
        }

        // Sort the list by decreasing potential for savings
        StringGroup dummy = null;
        // StringGroup.compareTo puts the largest length times member count first.
        Collections.sort(biggestGroups);

        int duplicateCount = 0;
        long dupCount = 0;
        // duplicateCount sums the members of the top 500 groups, which scales the second-pass
        // progress.
        for (int i = 0; i < biggestGroups.size() && i < 500; i++) {
            StringGroup group = biggestGroups.get(i);
            duplicateCount += group.members.size();
        }

        // For the top 500 groups, find duplicates
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for (int i = 0; i < biggestGroups.size() && i < 500; i++) {
            StringGroup group = biggestGroups.get(i);
            if (group.members.size() > 1) {
                // Group the elements again by their full contents
                Map<StringKey, IdSet> map = new HashMap<StringKey, IdSet>();
                for (IntIterator it = group.members.cursor(); it.hasNext();) {
                    // Maps the second pass onto 50..100 percent.
                    heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, 50 + ++dupCount * 50 / duplicateCount);
                    int index = it.next();

                    String str;
                    // The field indexes are fixed from the first pass, so this takes the same
                    // branch that was used to group the string.
                    if (countIndex > -1 && offsetIndex > -1) {
                        ReferenceNode item = (ReferenceNode) heap.loadItemWithLinks(index);
                        int offset = (Integer) item.getReferences().get(offsetIndex);
                        int valueRef = ((Long) item.getReferences().get(valueIndex)).intValue();
                        ArrayElement valueArray = (ArrayElement) heap.getItem(valueRef, (ObjectSink) null);
                        // group.offset holds the value readValue returned in addToGroup; here it
                        // is the number of characters read from the slice.
                        str = new String(valueArray.toChars(offset, group.offset));
                    }
                    else {
                        int valueArrayIndex = findValueArray(index);
                        ArrayElement valueArray = (ArrayElement) heap.getItem(valueArrayIndex, (ObjectSink) null);
                        str = new String(valueArray.toChars(0, group.offset));
                    }
                    // When that count differs from the length, the key keeps it as prefixLength,
                    // so describe reports it as the first N chars; equal values give -1 and the
                    // plain text.
                    StringKey key1 = new StringKey(str, (group.offset == group.length ? -1 : group.offset));
                    IdSet key1Set = map.get(key1);
                    if (key1Set == null) {
                        key1Set = new IdSet();
                        map.put(key1, key1Set);
                    }
                    key1Set.add(index);
                }

                // Add the keys to the result
                for (Map.Entry<StringKey, IdSet> entry : map.entrySet()) {
                    // Only texts shared by at least two strings become entries, so strings that
                    // merely matched on checksum end up under separate keys and are dropped.
                    IdSet entries = entry.getValue();
                    if (entries.size() > 1) {
                        // Each duplicate text gets its own new view holding its heap items.
                        ObjectSet view = heap.addView(false);
                        for (IntIterator it = entries.cursor(); it.hasNext();) {
                            int index = it.next();
                            view.add(heap.getHeapItem(index), index);
                        }

                        // The text or prefix description becomes the entry identifier, which
                        // WastedSizeComparator later measures.
                        result.addEntry(entry.getKey().describe(), view);
                    }
                }
            }
        }

        if (result.getEntries().size() == 0) {
            result.setEmptyMessage("No duplicate Strings in this set.");
        }
        // More than 500 multi-member groups means some were never expanded, so the result is
        // flagged as capped.
        result.setCapped(biggestGroups.size() > 500);

        // The final order is by identifier length times object count, largest first.
        Collections.sort(result.getEntries(), new WastedSizeComparator(this));
        result.configureGroups("Duplicate String", "String Length", false);
        return result;
    }

    /**
     * Walks the references of the String at strIndex with a FirstIndexVisitor and returns the
     * index it recorded, or -1.
     */
    private int findValueArray(int strIndex) throws IOException {
        // Reset so that a String with no reported references gives -1 rather than the previous
        // string's result.
        found[0] = -1;
        heap.addItemsFor(strIndex, new FirstIndexVisitor(this));
        return found[0];
    }

    private void addToGroup(ChecksumOutputStream cos, SerialWriter objectWriter, Map<StringGroup, StringGroup> groups, StringGroup key, int strIndex, int strLength, int strOffset, ArrayElement valueArray) throws IOException {
        // Clears the checksum left by the previous string; without it, checksums would chain
        // across strings.
        cos.reset();
        // Writes strLength characters starting at strOffset through objectWriter, so that they
        // pass through cos.
        int charSum = (int) valueArray.readValue(objectWriter, strOffset, strLength);
        int checkSum = (int) cos.getChecksum();

        // key is used only for lookup; the map stores newly built groups, because changing a
        // stored key would corrupt the map.
        key.reset(checkSum, strLength, charSum);
        StringGroup group = groups.get(key);
        if (group == null) {
            group = new StringGroup(checkSum, strLength, charSum);
            groups.put(group, group);
        }
        group.addIndex(strIndex);
    }

    /**
     * Returns index unchanged once it is resolved. Otherwise it returns the position of the first
     * instance field called name, or -1. The caller uses that position to index an item's
     * getReferences list.
     */
    private static int findFieldIndex(int index, HeapClassData info, String name) {
        if (index == -1) {
            ArrayList<HeapFieldDescriptor> instanceFields1 = info.getAllInstanceFields();
            for (int i = 0; i < instanceFields1.size(); i++) {
                HeapFieldDescriptor field = instanceFields1.get(i);
                if (field.getName().equals(name)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

}
