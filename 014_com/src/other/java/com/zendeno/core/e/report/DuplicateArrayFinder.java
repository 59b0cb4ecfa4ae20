/*
 * Reports arrays of one kind whose contents are identical, in two passes. The first pass
 * serializes each qualifying array into an Adler32 checksum and buckets arrays by checksum and
 * shifted byte count. Buckets with more than one array are sorted by wasted bytes, and at most 500
 * are examined. The second pass serializes those arrays again into bytes and splits each bucket by
 * exact content and truncation flag, so checksum collisions never merge different arrays. Progress
 * covers 0-50 in the first pass and 50-100 in the second.
 */
package com.zendeno.core.e.report;

import com.zendeno.agent.protocol.AgentOutput;
import com.zendeno.agent.util.ChecksumStream;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.memory.BitUtil;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.messages.parameters.ObjectIndexParameters;
import com.zendeno.core.comm.status.ProgressPhase;
import com.zendeno.core.util.io.NullOutputStream;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.lists.ArrayIntSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayFinder
{
    private HeapAnalysis snapshot;

    public DuplicateArrayFinder(HeapAnalysis snapshot)
    {
        this.snapshot = snapshot;
    }

    public ProfilingData findDuplicateArrays(HeapObjectSet set, ObjectIndexParameters parameters)
            throws IOException
    {
        HeapObjectType filter = parameters.getFilter();
        int minSize = parameters.getMinSize();
        // Without instance data, only object arrays can be compared; any other kind returns a
        // message at once.
        if (!snapshot.isShowInstances() && filter != HeapObjectType.OBJECT_ARRAY) {
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
        }

        // The byte stream is discarded; only the running checksum and byte count are kept.
        ChecksumStream checksum = new ChecksumStream(new NullOutputStream(), new Adler32());
        AgentOutput data = new AgentOutput(checksum, snapshot.getProtocolVersion());

        Map<ArrayGroup, ArrayGroup> groupKeys = new HashMap<ArrayGroup, ArrayGroup>();
        // A single mutable probe key serves every lookup; a separate ArrayGroup is created and
        // stored only when no match exists, so the probe itself is never placed in the map.
        ArrayGroup updateKey = new ArrayGroup();

        int max = set.getCount();
        long current = 0;
        for (IntIterator i = set.iterateObjects(); i.hasNext();) {
            // First-pass progress is scaled to 0-50, e.g. object 100 of 200 reports 25.
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++current) * 50) / max);

            int objectId = i.next();
            RecordEntry entry = snapshot.getEntryAt(objectId);
            // Skips objects of another kind or with a shallow size below minSize.
            if (entry.getKind() != filter || entry.getShallowSize() < minSize) continue;

            ArrayElement record = (ArrayElement) snapshot.readRecord(objectId, (RecordVisitor) null);
            // Reset per array so the checksum covers only this array's data.
            checksum.reset();
            record.readValue(data, 0, Long.MAX_VALUE);
            // object arrays that produced no data are skipped
            if (filter == HeapObjectType.OBJECT_ARRAY && checksum.size() <= 0) continue;

          // The checksum is narrowed to int to form the bucket hash.
          int hash = (int) checksum.checksum();
          ArrayGroup key = updateKey.update(hash, record.getByteCount());
          ArrayGroup group = groupKeys.get(key);
          if (group == null) {
            group = new ArrayGroup(hash, record.getByteCount());
                groupKeys.put(group, group);
          }

            group.addObject(objectId);
        }

        List<ArrayGroup> groups = new ArrayList<ArrayGroup>();
        for (ArrayGroup group : groupKeys.values()) {
            // Single-array buckets cannot hold duplicates and are dropped.
            if (group.objectIds.size() <= 1) continue;
            groups.add(group);
        }


        // Drops the map reference; the surviving groups stay reachable through the list.
        groupKeys = null;

        // Sorted by descending wasted bytes (shifted size times array count), so the most wasteful
        // buckets fall inside the 500-group limit.
        Collections.sort(groups);

        // Total array count of the examined groups, used as the denominator for second-pass
        // progress.
        int groupCount = 0;
        long finalCount = 0;
        for (int i = 0; i < groups.size() && i < 500; i++) {
            groupCount += groups.get(i).objectIds.size();
        }

        HeapDumpSetCollection results = new HeapDumpSetCollection();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AgentOutput resultData = new AgentOutput(output, snapshot.getProtocolVersion());
        for (int i = 0; i < groups.size() && i < 500; i++) {
            ArrayGroup group = groups.get(i);

            if (group.objectIds.size() <= 1) {
                continue;
            }

            Map<ArrayKey, ArrayIntSequence> smallGroups = new HashMap<ArrayKey, ArrayIntSequence>();
            for (IntIterator j = group.objectIds.iterator(); j.hasNext();) {
                snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET,
                    50 + (((++finalCount) * 50) / groupCount));
                int objectId = j.next();

                ArrayElement record = (ArrayElement) snapshot
                    .readRecord(objectId, (RecordVisitor) null);
                // Cleared per array so each key holds only that array's bytes.
                output.reset();
                record.readValue(resultData, 0, Long.MAX_VALUE);

                // compare truncated arrays only against truncated arrays and fully-expanded
                // arrays only against fully-expanded arrays
                record.setLimit(snapshot.getItems());
                // Equality uses only the bytes and truncation flag, so arrays in one subgroup
                // share a key and the subgroup is labeled with the description of the first array
                // that created the key.
                ArrayKey key = new ArrayKey(output.toByteArray(), record.isTruncated(),
                    (record.isTruncated() ? "first 10000 entries of " : "")
                     + record.getDescription() + " with size " + record.getByteCount());

                ArrayIntSequence smallGroup = smallGroups.get(key);
                if (smallGroup == null) {
                    smallGroup = new ArrayIntSequence();
                    smallGroups.put(key, smallGroup);
                }

                smallGroup.add(objectId);
            }

            for (Map.Entry<ArrayKey, ArrayIntSequence> entry : smallGroups.entrySet()) {
                ArrayIntSequence objectIds = entry.getValue();
                // A bucket may split into singletons after exact comparison; those are not
                // reported.
                if (objectIds.size() <= 1) continue;

                HeapObjectSet objectSet = snapshot.newObjectSet(false);
                for (IntIterator j = objectIds.iterator(); j.hasNext();) {
                    int objectId = j.next();
                    objectSet.addEntry(snapshot.getEntryAt(objectId), objectId);
                }

                results.addEntry(entry.getKey().description, objectSet);
            }
        }

        if (results.getEntries().size() == 0) {
            results.setEmptyMessage("No duplicate " + filter.getDisplayName()
                + " with minimum size " + minSize + " in this set.");
        }
        // Marks the result capped when more than 500 duplicate buckets existed.
        results.setCapped(groups.size() > 500);
        results.getEntries().sort(HeapDumpSetCollection.SORT_BY_SIZE);

        results.setGroupsLabel("Duplicate Arrays");
        return results;
    }

    /**
     * Exact-content key for the second pass; description is carried for labeling and is not part
     * of equality.
     */
    private static class ArrayKey
    {
        private byte[] bytes;
        private boolean truncated;
        String description;

        private ArrayKey(byte[] bytes, boolean truncated, String description)
        {
            this.bytes = bytes;
            this.truncated = truncated;
            this.description = description;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrayKey arrayKey = (ArrayKey) o;

            if (truncated != arrayKey.truncated) return false;
            if (!Arrays.equals(bytes, arrayKey.bytes)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields equals compares, keeping HashMap lookups consistent.
            int result = (bytes != null ? Arrays.hashCode(bytes) : 0);
            result = 31 * result + (truncated ? 1 : 0);
            return result;
        }
    }

    /**
     * First-pass bucket keyed by checksum and shifted size; its object list takes no part in
     * equals or hashCode, so a probe with an empty list finds a populated bucket.
     */
    private static class ArrayGroup implements Comparable
    {
        int identityHash;
        int size;

        ArrayIntSequence objectIds = new ArrayIntSequence(1);

        private ArrayGroup(int identityHash, long shallowSize)
        {
            this.identityHash = identityHash;
            // The byte count is shifted right by SIZE_SHIFT through clampShiftRight, so byte
            // counts that shift to the same value share a bucket if their checksums match.
            this.size = BitUtil.clampShiftRight(shallowSize, HeapAnalysis.SIZE_SHIFT);
        }

        public ArrayGroup()
        {
        }

        /**
         * Rewrites this instance in place and returns it, allowing the same object to probe the
         * map for every array.
         */
        public ArrayGroup update(int identityHash, long shallowSize)
        {
            this.identityHash = identityHash;
            this.size = BitUtil.clampShiftRight(shallowSize, HeapAnalysis.SIZE_SHIFT);
            return this;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrayGroup key = (ArrayGroup) o;

            if (identityHash != key.identityHash) return false;
            if (size != key.size) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = identityHash;
            result = 31 * result + size;
            return result;
        }

        public void addObject(int objectId)
        {
            objectIds.add(objectId);
        }

        /**
         * Subtracting this group's product from the other's gives descending order: size 10 with 3
         * arrays (30) sorts before size 5 with 4 arrays (20), because the result is -10.
         */
        public int compareWastedBytes(ArrayGroup o)
        {
            return o.size * o.objectIds.size() - this.size * this.objectIds.size();
        }

        @Override
        public int compareTo(Object o)
        {
            ArrayGroup group = (ArrayGroup) o;
            return compareWastedBytes(group);
        }
    }

}
