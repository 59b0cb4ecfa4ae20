/*
 * Finds java.lang.String instances in a set whose text is duplicated and reports each duplicated
 * text as a row, largest potential waste first. A first pass reads each String's count, offset and
 * value fields, streams its chars through an Adler32 checksum, and groups the instances by
 * checksum and length. Groups with two or more members are ranked. For up to 500 of them, a second
 * pass reads the actual chars and splits each group by exact text, because equal checksums do not
 * prove equal text. Only exact-text sets with two or more instances become rows.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.comm.internal.ProtocolOutputStream;
import com.zendeno.core.comm.progress.CommEventKind;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.ObjectHandle;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.InstanceDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.util.ids.ClassIdIterator;
import com.zendeno.core.util.ids.IdIterator;
import com.zendeno.core.util.ids.sets.IdSet;
import com.zendeno.core.util.io.ChecksumOutput;
import com.zendeno.core.util.io.NullOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateStringFinder {
    private HeapAccess heap;

    public DuplicateStringFinder(HeapAccess heap) {
        this.heap = heap;
    }

    public CommResult findDuplicateStrings(CallStats stats, int minLength) throws IOException {
        if(!heap.hasPrimitiveData()) {
            return new InspectionResult("Primitive data is not available for this heap dump.");
        }
        // The checksum stream writes into a null sink, so transferTo only feeds bytes through the
        // Adler32 and keeps nothing.
        ChecksumOutput checksumOutput = new ChecksumOutput(new NullOutput(), new Adler32());
        ProtocolOutputStream checksumStream = new ProtocolOutputStream(checksumOutput, heap.headerLength());

        // String objects of the same length and checksum
        Map<StringGroup, StringGroup> stringGroups = new HashMap<StringGroup, StringGroup>();

        // the probe to reuse
        StringGroup probe = new StringGroup();

        // 1. scan through all Strings, compute checksum of values
        int countIndex = -1, offsetIndex = -1, valueIndex = -1;
        int size = stats.size();
        long progress = 0;
        for(ClassIdIterator iterator = stats.idIterator(); iterator.hasNext();) {
            // The first pass reports progress from 0 to 50 percent, and the second pass covers 50
            // to 100.
            heap.reportProgress(CommEventKind.CREATING_DATA_SET, 50 * ++progress / size);
            int id = (int) iterator.next();
            ObjectHandle recorder = heap.objectAt(id);
            if(recorder.getType() == TypeTag.INSTANCE_OF_CLASS){
                if(recorder.getClassDesc() != null && recorder.getClassDesc().getName().equals("java.lang.String")) {
                    // Field indexes are found on the first String that has all three fields and
                    // are then reused for every later String.
                    countIndex = findFieldIndex(countIndex, recorder.getClassDesc(), "count");
                    offsetIndex = findFieldIndex(offsetIndex, recorder.getClassDesc(), "offset");
                    valueIndex = findFieldIndex(valueIndex, recorder.getClassDesc(), "value");
                    if(countIndex > -1 && offsetIndex > -1 && valueIndex > -1) {
                        // ok, found three relevant fields. load the instance data.
                        InstanceDump dump = (InstanceDump) heap.instanceAt(id);
                        int valueLength = (Integer) dump.getData().get(countIndex);
                        // Strings shorter than minLength are dropped before their char array is
                        // loaded.
                        if(valueLength < minLength) continue;
                        int valueOffset = (Integer) dump.getData().get(offsetIndex);
                        int valueAddress = ((Long)dump.getData().get(valueIndex)).intValue();
                        // A value reference of -1 leaves no char array to read, so the instance is
                        // skipped.
                        if(valueAddress == -1) continue;
                        ArrayDump array = (ArrayDump) heap.dumpAt(valueAddress, null);
                        checksumOutput.reset();
                        // transferTo returns how many chars it actually sent, which can be fewer
                        // than the count, and that number becomes part of the group key.
                        int valueCount = (int) array.transferTo(checksumStream, valueOffset, valueLength);
                        int checksum = (int) checksumOutput.getValue();
                        // The reused probe avoids creating a key object for every String, and a
                        // new StringGroup is stored only on a miss, because the probe changes on
                        // the next lookup. The constructor's second and third parameters receive
                        // the count and the transferred count, so the field valueOffset holds the
                        // String's length and valueLength holds the number of chars checksummed.
                        StringGroup group = stringGroups.get(probe.reset(checksum, valueLength, valueCount));
                        if(group == null) {
                            group = new StringGroup(checksum, valueLength, valueCount);
                            stringGroups.put(group, group);
                        }
                        group.addInstance(id);
                    }
                }
            }
        }

        // 2. select the groups with at least two members, sort them by descending wasted memory potential
        List<StringGroup> winners = new ArrayList<StringGroup>();
        for (StringGroup group : stringGroups.values()) {
            if(group.instances.size() > 1) winners.add(group);
        }
        stringGroups = null; // memory cleanup
        // compareTo sorts by length times instance count, descending: three copies of a 40-char
        // String (120) rank ahead of ten copies of a 10-char String (100).
        Collections.sort(winners);

        // 3. record duplicate Strings for the first couple of groups
        
        
        // calculate total number of Strings that are considered
        int total = 0;
        progress = 0;
        // total counts only the instances that the second pass will visit, so its progress ends at
        // 100 percent.
        for(int i = 0; i < winners.size() && i < 500; i++) {
            total += winners.get(i).instances.size();
        }
        
        InspectionResult result = new InspectionResult();
        for(int i = 0; i < winners.size() && i < 500; i++) {
            StringGroup group = winners.get(i);
            if (group.instances.size() > 1) {
                Map<StringKey, IdSet> differentiation = new HashMap<StringKey, IdSet>();
                for (IdIterator iterator = group.instances.iterator(); iterator.hasNext(); ) {
                    heap.reportProgress(CommEventKind.CREATING_DATA_SET, 50 + 50 * ++progress / total);
                    int instanceId = iterator.next();
                    InstanceDump dump = (InstanceDump) heap.instanceAt(instanceId);
                    int valueOffset = (Integer) dump.getData().get(offsetIndex);
                    ArrayDump array = (ArrayDump) heap.dumpAt(((Long)dump.getData().get(valueIndex)).intValue(), null);
                    // Only as many chars as were checksummed are read, so Strings that match in
                    // those chars share a key even if their full texts differ after them.
                    String value = new String(array.getChars(valueOffset, group.valueLength));
                    // When the checksummed count differs from the length, the key is marked as a
                    // prefix: a count of 12000 with 10000 chars transferred gives prefixLength
                    // 10000.
                    StringKey key = new StringKey(value, group.valueLength != group.valueOffset ? group.valueLength : -1);
                    IdSet ids = differentiation.get(key);
                    if (ids == null) {
                        ids = new IdSet();
                        differentiation.put(key, ids);
                    }
                    ids.add(instanceId);
                }

                // discard those groups that only contain one member
                for(Map.Entry<StringKey, IdSet> entry : differentiation.entrySet()) {
                    IdSet instances = entry.getValue();
                    // A text held by only one instance of the checksum group is not a duplicate
                    // and produces no row.
                    if(instances.size() > 1) {
                        CallStats callStats = heap.newCallStats(false);
                        for(IdIterator iterator = instances.iterator(); iterator.hasNext();) {
                            int id = iterator.next();
                            callStats.record(heap.objectAt(id), id);
                        }
                        result.addRow(entry.getKey().describe(), callStats);
                    }
                }
            }
        }

        if(result.getRows().size() == 0) result.setMessage("No duplicate Strings in this set.");

        // 4. produce the result with all qualifying String groups.
        result.setTruncated(winners.size() > 500);
        Collections.sort(result.getRows(), new Comparator<InspectionResult.ObjectGroupRow>() { // sort by "potential bits lost" in descending order
            @Override
            public int compare(InspectionResult.ObjectGroupRow a, InspectionResult.ObjectGroupRow b) {
                // Rows are ranked by instance count times label length, and for prefix keys the
                // label includes the "first N chars of" wording.
                return b.getObjects().getInstanceCount() * b.getLabel().length() - a.getObjects().getInstanceCount() * a.getLabel().length();
            }
        });
        result.setTitle("Duplicate String");
        return result;
    }

    private static int findFieldIndex(int cachedIndex, CallNodeData classDesc, String name) {
        // A cached index other than -1 is returned without checking the class again, so the first
        // match serves every later call.
        if(cachedIndex != -1) return cachedIndex;
        ArrayList<FieldInfo> fields = classDesc.getFields();
        for (int i = 0; i < fields.size(); i++) {
            if(fields.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Key for the first pass: two Strings fall into the same group when the checksum and both
     * length values match, and instances collects the heap ids of all members.
     */
    private static class StringGroup implements Comparable<StringGroup>{
        int valueAddress, valueOffset;
        private int valueLength;
        IdSet instances = new IdSet(1);

        private StringGroup(int checksum, int valueOffset, int valueLength) {
            // The checksum is stored in the field named valueAddress.
            this.valueAddress = checksum;
            this.valueOffset = valueOffset;
            this.valueLength = valueLength;
        }

        public StringGroup() {}

        public StringGroup reset(int checksum, int valueOffset, int valueLength) {
            this.valueAddress = checksum;
            this.valueOffset = valueOffset;
            this.valueLength = valueLength;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringGroup that = (StringGroup) o;

            if (valueAddress != that.valueAddress) return false;
            if (valueOffset != that.valueOffset) return false;
            if (valueLength != that.valueLength) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = valueAddress;
            result = 31 * result + valueOffset;
            result = 31 * result + valueLength;
            return result;
        }

        public void addInstance(int instanceId) {
            instances.add(instanceId);
        }

        @Override
        public int compareTo(StringGroup o) {
            // Orders groups in descending order of valueOffset times member count.
            return o.valueOffset * o.instances.size() - valueOffset * instances.size();
        }
    }

    private static class StringKey {
        private String text;
        private int prefixLength;

        private StringKey(String text, int prefixLength) {
            this.text = text;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringKey stringKey = (StringKey) o;

            if (prefixLength != stringKey.prefixLength) return false;
            if (text != null ? !text.equals(stringKey.text) : stringKey.text != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + prefixLength;
            return result;
        }

        /**
         * A prefixLength of -1 means the whole text was read, so it is shown unchanged.
         */
        public String describe() {
            return prefixLength == -1 ? text : "first " + prefixLength + " chars of \"" + text + "\"";
        }
    }
}
