/*
 * Finds java.lang.String instances in an id set that share the same text and reports them in a
 * table with a total size column. The first pass reads each string's backing array through one of
 * three field layouts, streams it into an Adler32 checksum and, through addEntry, buckets strings
 * by checksum, length, coder mode and written size. The second pass expands up to 500 buckets with
 * more than one member: it reads each string's text through the string support using the bucket's
 * stored size and mode, then splits the bucket by exact text, so only equal strings share a row.
 * Progress runs from 0 to 50 in the first pass and from 50 to 100 in the second.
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
import com.zendeno.core.heap.HeapDumpContext;
import com.zendeno.core.heap.IdCollection;
import com.zendeno.core.heap.objects.ObjectRecord;
import com.zendeno.core.heap.reader.ReadContext;
import com.zendeno.core.model.HeapKind;
import com.zendeno.core.model.HeapValue;
import com.zendeno.core.model.InstanceData;
import com.zendeno.core.util.fileio.NullSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

public class DuplicateStrings
{
    private HeapDumpContext context;

    public DuplicateStrings(HeapDumpContext context)
    {
        this.context = context;
    }

    public QueryResult findDuplicateStrings(IdCollection set, int minimumLength) throws IOException
    {
        if(!context.hasPrimitiveData())
            return new TableResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

        // Field indices come from the string support and are -1 when a field is absent; which
        // first-pass branch runs depends on which of them exist. valueArrayIndex holds the offset
        // field index and is read as charCount.
        int valueArrayIndex = context.getStringSupport().getOffsetFieldIndex();
        int valueIndex = context.getStringSupport().getValueFieldIndex();
        int lengthIndex = context.getStringSupport().getCountFieldIndex();
        int coderIndex = context.getStringSupport().getCoderFieldIndex();
        boolean compactStrings = context.getStringSupport().isCompactStrings();

        // A String class without a recognized value field gives an explanatory empty result
        // instead of rows.
        if(context.getStringSupport().getValueFieldIndex() == -1)
            return new TableResult(CoreMessages.getString("heap.dump.set.empty.did.not.recognize.string.class"));

        ChecksumOutputStream checksumOutputStream = new ChecksumOutputStream(new NullSink(), new Adler32());
        DataWriter writer = new DataWriter(checksumOutputStream, context.getWriterSettings());

        Map<StringGroup, StringGroup> groupMap = new HashMap<StringGroup, StringGroup>();
        StringGroup probe = new StringGroup();
        int count = set.size();
        long i = 0;
        for(IntIterator it = set.idIterator(); it.hasNext();)
        {
            context.reportProgress(ProgressStep.CREATING_DATA_SET, 50L * (++i) / count);
            int objectId = it.nextInt();
            ObjectRecord record = context.getObjectInfo(objectId);
            ReadContext readContext = context.getReadContext();
            if(record.getKind() != HeapKind.INSTANCE) continue;
            if(record.getClassInfo() == null) continue;
            String typeName = record.getClassInfo().getClassName();
            // Only instances whose class name is exactly java.lang.String are examined.
            if(!typeName.equals("java.lang.String")) continue;

            // Layout with both a count and an offset field: the offset is passed as the start
            // index into the array, the count as the number to write, and the coder is -1.
            if(lengthIndex > -1 && valueArrayIndex > -1)
            {
                InstanceData d = (InstanceData)context.readInstance(objectId, true);
                int length = (Integer)d.getFieldValues(readContext).get(lengthIndex);
                if(length >= minimumLength)
                {
                    int charCount = (Integer)d.getFieldValues(readContext).get(valueArrayIndex);
                    // The reference is unboxed from Long and narrowed to int, and -1 marks a
                    // string with no array.
                    int arrayRef = (int)(long)(Long)d.getFieldValues(readContext).get(valueIndex);
                    if(arrayRef != -1)
                    {
                        HeapValue array = (HeapValue)context.findValue(arrayRef);
                        if(array != null)
                        {
                            addEntry(checksumOutputStream, writer, groupMap, probe, objectId, length, charCount, (byte)-1, array);
                        }
                    }
                }
            }

            else if(lengthIndex > -1)
            {
                // Count-only layout: a negative count has its sign bit cleared to get the length,
                // and only a non-negative count under compact strings is tagged as coder -3; for
                // example, count 0x80000005 gives length 5 with coder -1.
                InstanceData d = (InstanceData)context.readInstance(objectId, true);
                int length = (Integer)d.getFieldValues(readContext).get(lengthIndex);
                boolean isSingleByte = compactStrings && length >= 0;
                if(length < 0) length = length & 0x7FFFFFFF;

                if(length >= minimumLength)
                {
                    int arrayRef = (int)(long)(Long)d.getFieldValues(readContext).get(valueIndex);
                    if(arrayRef != -1)
                    {
                        HeapValue array = (HeapValue)context.findValue(arrayRef);
                        if(array != null)
                        {
                            addEntry(checksumOutputStream, writer, groupMap, probe, objectId, length, 0, isSingleByte ? (byte)-3 : (byte)-1, array);
                        }
                    }
                }
            }
            else
            {
                // Layout without a count field: the length is derived from the array and halved
                // when the coder is 1; for example, a 20-byte array with coder 1 gives length 10.
                // With no coder field, the array id comes from the string support and the coder is
                // -1.
                int arrayRef;
                byte coder;
                if(coderIndex > -1)
                {
                    InstanceData d = (InstanceData)context.readInstance(objectId, true);
                    arrayRef = (int)(long)(Long)d.getFieldValues(readContext).get(valueIndex);
                    coder = (Byte)d.getFieldValues(readContext).get(coderIndex);
                }
                else
                {
                    arrayRef = context.getStringSupport().getValueArrayId(objectId);
                    coder = -1;
                }

                if(arrayRef != -1 && context.findValue(arrayRef) instanceof HeapValue array)
                {
                    int length = coder == 1 ? array.getLength() / 2 : array.getLength();
                    if(length >= minimumLength)
                        addEntry(checksumOutputStream, writer, groupMap, probe, objectId, array.getLength(), 0, coder, array);
                }
            }

        }


        java.util.List<StringGroup> groups = new ArrayList<StringGroup>();
        for(StringGroup group : groupMap.values())
            if(group.ids.size() > 1)
                groups.add(group);
        groupMap = null;

        // Sorting uses compareTo, so groups with the largest product of length and member count
        // come first and fall inside the 500 that are expanded.
        Collections.sort(groups);
        // count the entries that belong to the top 500 groups
        int entryCount = 0;
        i = 0;
        for(int j = 0; j < groups.size() && j < 500; ++j)
            entryCount += groups.get(j).ids.size();

        TableResult result = new TableResult();
        result.setExtraColumns(new TableResult.ColumnSpec[]{new TableResult.ColumnSpec(CoreMessages.getString("total.size.column"), true)});
        for(int j = 0; j < groups.size() && j < 500; ++j)
        {
            StringGroup group = groups.get(j);
            if(group.ids.size() <= 1) continue;

            HashMap<StringKey, IntList> entries = new HashMap<StringKey, IntList>();
            for(IntIterator it = group.ids.intIterator(); it.hasNext();)
            {
                context.reportProgress(ProgressStep.CREATING_DATA_SET, 50L + 50L * (++i) / entryCount);
                int stringId = it.nextInt();
                // Every member of a bucket is read with the stored size and mode recorded in the
                // first pass, so all members are read the same way.
                String value = context.getStringSupport().readString(stringId, group.storedSize, group.mode);
                // savedChars is the same for every key in a group, so the split within a bucket
                // depends only on the text read.
                StringKey key = new StringKey(value, group.savedChars());
                IntList list = entries.get(key);
                if(list == null)
                {
                    list = new IntList();
                    entries.put(key, list);
                }
                list.add(stringId);
            }

            for(Map.Entry<StringKey, IntList> entry : entries.entrySet())
            {
                IntList list = entry.getValue();
                if(list.size() > 1)
                {
                    IdCollection resultSet = context.createIdCollection(false);
                    for(IntIterator it = list.intIterator(); it.hasNext();)
                    {
                        int arrayId = it.nextInt();
                        resultSet.add(context.getObjectInfo(arrayId), arrayId);
                    }

                    TableResult.TableRow row = result.addRow(entry.getKey().label(), resultSet);
                    // Row length is the label's length, so a prefix row counts the "first N chars
                    // of" wording too; the total size value is that length times the instance
                    // count.
                    int length = entry.getKey().label().length();
                    row.setLength(length);
                    row.addValue(Long.valueOf(1L * length * resultSet.getInstanceCount()));
                }
            }
        }
        if(result.getRows().isEmpty())
            result.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.strings"));

        result.setTruncated(groups.size() > 500);
        // Rows are ordered by total object count times row length, largest first, using int
        // arithmetic.
        result.getRows().sort((row1, row2) -> Integer.compare(row2.getObjects().getTotalCount() * (int)row2.getLength(), row1.getObjects().getTotalCount() * (int)row1.getLength()));
        result.setColumns(CoreMessages.getString("duplicate.string.column"), CoreMessages.getString("string.length.column"), false);

        return result;
    }

    /**
     * For coder -3 the count to write is half the length rounded up; for example, length 7 gives 3
     * + 1 = 4. If all 4 are written, byteCount becomes the length, 7; otherwise it is twice what
     * was written. Other coders write length units starting at charCount, and byteCount is what
     * write returns.
     */
    private void addEntry(ChecksumOutputStream checksumOutputStream, DataWriter writer, Map<StringGroup,
        StringGroup> groupMap, StringGroup probe, int objectId, int length, int charCount, byte coder, HeapValue array) throws IOException
    {
        // Reset before writing so the checksum covers only this string's array.
        checksumOutputStream.reset();
        int byteCount;
        if(coder == -3)
        {
            int byteCount8 = length / 2 + (length % 2);
            int charCount8 = (int)array.write(context.getReadContext(), writer, charCount, byteCount8);
            if(charCount8 == byteCount8)
                byteCount = length;
            else
                byteCount = charCount8 * 2;
        }
        else
            byteCount = (int)array.write(context.getReadContext(), writer, charCount, length);

        int checksum = (int)checksumOutputStream.getChecksumValue();

        // Same probe pattern as the array search: one reused instance for lookups, and a new
        // stored group only when no bucket matches.
        StringGroup group = groupMap.get(probe.reset(checksum, length, coder, byteCount));
        if(group == null)
        {
            group = new StringGroup(checksum, length, coder, byteCount);
            groupMap.put(group, group);
        }

        group.addId(objectId);
    }

    /**
     * First-pass bucket in which all four fields take part in equals and hashCode, so strings with
     * any difference in checksum, length, mode or stored size land in separate buckets.
     */
    private static class StringGroup implements Comparable
    {
        int checksum;
        int length;
        IntList ids = new IntList(1);
        byte mode;
        private int storedSize;

        private StringGroup(int checksum, int length, byte mode, int storedSize)
        {
            this.checksum = checksum;
            this.length = length;
            this.mode = mode;
            this.storedSize = storedSize;
        }

        public StringGroup(){}

        public StringGroup reset(int checksum, int length, byte mode, int storedSize)
        {
            this.checksum = checksum;
            this.length = length;
            this.mode = mode;
            this.storedSize = storedSize;
            return this;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            StringGroup that = (StringGroup)o;

            if(checksum != that.checksum) return false;
            if(length != that.length) return false;
            if(mode != that.mode) return false;
            if(storedSize != that.storedSize) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = checksum;
            result = 31 * result + length;
            result = 31 * result + (int)mode;
            result = 31 * result + storedSize;
            return result;
        }

        public void addId(int id)
        {
            ids.add(id);
        }

        /**
         * Orders groups by length times member count, largest first; for example, length 100 with
         * 3 ids (300) comes before length 20 with 10 ids (200).
         */
        public int compareSavings(StringGroup other)
        {
            return other.length * other.ids.size() - length * ids.size();
        }

        /**
         * Returns -1 when storedSize equals length; otherwise it returns storedSize for modes -1,
         * 0 and -3 and storedSize / 2 for any other mode, so mode 1 with storedSize 40 gives 20.
         */
        public int savedChars()
        {
            if(storedSize == length)
                return -1;

            if(mode == -1 || mode == 0 || mode == -3)
                return storedSize;

            return storedSize / 2;
        }

        public int compareTo(Object o)
        {
            return compareSavings((StringGroup)o);
        }
    }

    /**
     * Second-pass key, equal when both the text and the prefix length match; a null value is
     * compared through Objects.equals.
     */
    private static class StringKey
    {
        private String value;
        private int prefixLength;

        private StringKey(String value, int prefixLength)
        {
            this.value = value;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            StringKey stringKey = (StringKey)o;

            if(prefixLength != stringKey.prefixLength) return false;
            if(!Objects.equals(value, stringKey.value)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + prefixLength;
            return result;
        }

        /**
         * With prefixLength -1 the label is the bare text; otherwise it is the text quoted after
         * "first N chars of".
         */
        public String label()
        {
            if(prefixLength == -1)
                return value;
            else
                return "first " + prefixLength + " chars of \"" + value + '"';
        }
    }
}
