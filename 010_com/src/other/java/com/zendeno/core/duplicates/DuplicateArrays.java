/*
 * Finds arrays in an id set whose contents are identical and returns one table row per distinct
 * content that has at least two members. The first pass streams each matching array through a
 * DataWriter into an Adler32 checksum backed by a NullSink, so only the checksum and byte count
 * are kept, and buckets arrays by checksum and size. The second pass expands only buckets with
 * more than one member: it re-serializes each array into a byte buffer and splits the bucket by
 * exact bytes, so arrays whose checksums merely collide never share a row. Progress runs from 0 to
 * 50 in the first pass and from 50 to 100 in the second, and only the first 500 buckets after
 * sorting are expanded.
 */
package com.zendeno.core.duplicates;

import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.agent.collections.primitive.IntList;
import com.zendeno.agent.io.DataWriter;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.api.progress.ProgressStep;
import com.zendeno.core.api.results.QueryResult;
import com.zendeno.core.api.results.TableResult;
import com.zendeno.core.api.settings.heap.analysis.DuplicateCriteria;
import com.zendeno.core.heap.HeapDumpContext;
import com.zendeno.core.heap.IdCollection;
import com.zendeno.core.heap.hash.HashUtil;
import com.zendeno.core.heap.objects.ObjectRecord;
import com.zendeno.core.heap.reader.ReadContext;
import com.zendeno.core.model.HeapKind;
import com.zendeno.core.model.HeapValue;
import com.zendeno.core.util.fileio.NullSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * Holds only the heap dump context; each call to findDuplicateArrays builds its own maps, streams
 * and writers, so no query state is kept between calls.
 */
public class DuplicateArrays
{
    private HeapDumpContext context;

    public DuplicateArrays(HeapDumpContext context)
    {
        this.context = context;
    }

    public QueryResult findDuplicateArrays(IdCollection set, DuplicateCriteria criteria) throws IOException
    {
        HeapKind arrayType = criteria.getArrayType();
        int minimumSize = criteria.getMinimumSize();
        // Primitive arrays need primitive content in the dump, while object arrays hold
        // references; so when primitive data is absent, only an object array query goes on.
        if(!context.hasPrimitiveData() && arrayType != HeapKind.OBJECT_ARRAY)
            return new TableResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

        // The checksum stream is reset before each array so that one array's bytes never carry
        // over into the next array's checksum or byte count.
        ChecksumOutputStream checksumOutputStream = new ChecksumOutputStream(new NullSink(), new Adler32());
        DataWriter writer = new DataWriter(checksumOutputStream, context.getWriterSettings());

        Map<DuplicateGroup, DuplicateGroup> groupMap = new HashMap<DuplicateGroup, DuplicateGroup>();
        // A single probe instance is reset for each lookup, so no group object is allocated when
        // the bucket already exists; a fresh DuplicateGroup is stored only on a miss, because the
        // probe is changed again on the next iteration.
        DuplicateGroup probe = new DuplicateGroup();
        int count = set.size();
        long i = 0;
        ReadContext readContext = context.getReadContext();
        for(IntIterator it = set.idIterator(); it.hasNext();)
        {
            // First-pass progress spans 0 to 50; for example, with count 200 the 100th id reports
            // 50 * 100 / 200 = 25.
            context.reportProgress(ProgressStep.CREATING_DATA_SET, 50L * (++i) / count);
            int objectId = it.nextInt();
            ObjectRecord record = context.getObjectInfo(objectId);
            // Only records of the requested kind whose record size reaches the minimum are read;
            // the rest are skipped without loading their contents.
            if(record.getKind() != arrayType) continue;
            if(record.getSize() < minimumSize) continue;

            HeapValue array = (HeapValue)context.readValue(record, null);
            if(array == null) continue;

            checksumOutputStream.reset();
            // Writes from index 0 with Long.MAX_VALUE as the count, so the write is not capped
            // here.
            array.write(readContext, writer, 0, 0x7fffffffffffffffL);

            // An object array that produced no bytes is dropped, so such arrays never form a
            // group.
            if(arrayType == HeapKind.OBJECT_ARRAY && checksumOutputStream.getByteCount() <= 0L)
                continue;
            int objectArrayChecksum = (int)checksumOutputStream.getChecksumValue();

            // Buckets are keyed by checksum and array size, passed in the same order the
            // DuplicateGroup constructor takes them.
            DuplicateGroup group = groupMap.get(probe.reset(objectArrayChecksum, array.getSize()));
            if(group == null)
            {
                group = new DuplicateGroup(objectArrayChecksum, array.getSize());
                groupMap.put(group, group);
            }

            group.addId(objectId);
        }

        // Only buckets with two or more arrays can hold duplicates; clearing the map reference
        // lets the other buckets be collected before the second pass.
        java.util.List<DuplicateGroup> groups = new ArrayList<DuplicateGroup>();
        for(DuplicateGroup group : groupMap.values())
            if(group.ids.size() > 1)
                groups.add(group);
        groupMap = null;

        // Sorting uses compareTo, so groups with the largest product of typeIndex and member count
        // come first and fall inside the 500 that are expanded.
        Collections.sort(groups);
        // count the entries that belong to the top 500 groups
        int entryCount = 0;
        i = 0;
        // entryCount is the denominator for second-pass progress, counting only members of the
        // groups that will be expanded, so progress reaches 100 at the last of them.
        for(int j = 0; j < groups.size() && j < 500; ++j)
            entryCount += groups.get(j).ids.size();

        TableResult result = new TableResult();
        // Unlike the first pass, this writer keeps the bytes so that ArrayKey can compare full
        // contents.
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        DataWriter arrayWriter = new DataWriter(arrayOutputStream, context.getWriterSettings());
        for(int j = 0; j < groups.size() && j < 500; ++j)
        {
            DuplicateGroup group = groups.get(j);
            // Every listed group already has more than one id, so this check skips nothing here.
            if(group.ids.size() <= 1) continue;

            // Within a bucket, arrays are split by exact bytes plus the truncation flag; the
            // description is not part of equality, so the first array with a given key supplies
            // the row label.
            HashMap<ArrayKey, IntList> entries = new HashMap<ArrayKey, IntList>();
            for(IntIterator it = group.ids.intIterator(); it.hasNext();)
            {
                context.reportProgress(ProgressStep.CREATING_DATA_SET, 50L + 50L * (++i) / entryCount);
                int arrayId = it.nextInt();
                // Reads by kind and id, not by record; an id that resolves to nothing gives null
                // and is skipped.
                HeapValue array = (HeapValue)context.readValueOfKind(arrayType, arrayId);
                if(array == null) continue;

                arrayOutputStream.reset();
                array.write(readContext, arrayWriter, 0, 0x7FFFFFFFFFFFFFFFL);
                array.release();
                // A truncated array's label starts with "first 10000 entries of ", followed by its
                // type name and size.
                ArrayKey key = new ArrayKey(arrayOutputStream.toByteArray(), array.isTruncated(), (array.isTruncated() ? "first 10000 entries of " : "") + array.getTypeName() + " with size " + array.getSize());
                IntList list = entries.get(key);
                if(list == null)
                {
                    list = new IntList();
                    entries.put(key, list);
                }
                list.add(arrayId);
            }

            for(Map.Entry<ArrayKey, IntList> entry : entries.entrySet())
            {
                IntList list = entry.getValue();
                // Only contents shared by at least two arrays become rows, even inside a bucket
                // with several members.
                if(list.size() > 1)
                {
                    IdCollection resultSet = context.createIdCollection(false);
                    for(IntIterator it = list.intIterator(); it.hasNext();)
                    {
                        int arrayId = it.nextInt();
                        resultSet.add(context.getObjectInfo(arrayId), arrayId);
                    }

                    result.addRow(entry.getKey().description, resultSet);
                }
            }
        }
        // The empty message names the array type and the minimum size that was applied.
        if(result.getRows().isEmpty())
            result.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.with.minimum.size.1", arrayType.getDisplayName(), minimumSize));

        // Marks the result as truncated when groups beyond the first 500 were not expanded.
        result.setTruncated(groups.size() > 500);
        // Rows are reordered by the table comparator, so the final order does not follow the group
        // sort.
        result.getRows().sort(TableResult.ROW_COMPARATOR);
        result.setValueColumn(CoreMessages.getString("duplicate.arrays.column"));

        return result;
    }

    /**
     * First-pass bucket, equal when both byteSize and typeIndex match; it is built with the
     * checksum as byteSize and the array size as type, and that size is hashed with HashUtil into
     * typeIndex.
     */
    private static class DuplicateGroup implements Comparable
    {
        int byteSize;
        int typeIndex;
        IntList ids = new IntList(1);

        private DuplicateGroup(int byteSize, long type)
        {
            this.byteSize = byteSize;
            this.typeIndex = HashUtil.hash(type, HeapDumpContext.HASH_SEED);
        }

        public DuplicateGroup(){}

        /**
         * Changes the fields in place and returns this; it is applied only to the probe, never to
         * a group already stored as a map key, since changing a stored key's fields would break
         * its lookup.
         */
        public DuplicateGroup reset(int byteSize, long type)
        {
            this.byteSize = byteSize;
            this.typeIndex = HashUtil.hash(type, HeapDumpContext.HASH_SEED);
            return this;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            DuplicateGroup that = (DuplicateGroup)o;

            if(byteSize != that.byteSize) return false;
            if(typeIndex != that.typeIndex) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = byteSize;
            result = 31 * result + typeIndex;
            return result;
        }

        public void addId(int id)
        {
            ids.add(id);
        }

        /**
         * Positive when other has the larger product of typeIndex and member count, so sorting
         * puts larger products first; for example, 10 * 2 = 20 against 5 * 6 = 30 gives 10, and
         * other goes first.
         */
        public int compareSavings(DuplicateGroup other)
        {
            return other.typeIndex * other.ids.size() - typeIndex * ids.size();
        }

        public int compareTo(Object o)
        {
            return compareSavings((DuplicateGroup)o);
        }

    }

    /**
     * Second-pass key whose equality and hash come only from the serialized bytes and the
     * truncation flag; description rides along for the row label.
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
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ArrayKey arrayKey = (ArrayKey)o;

            if(truncated != arrayKey.truncated) return false;
            if(!Arrays.equals(bytes, arrayKey.bytes)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = bytes != null ? Arrays.hashCode(bytes) : 0;
            result = 31 * result + (truncated ? 1 : 0);
            return result;
        }
    }
}
