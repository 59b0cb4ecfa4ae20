/*
 * Finds String instances whose character content is repeated and reports them grouped by text. A
 * first pass streams each String's backing array through an Adler-32 checksum into a discarding
 * stream, so Strings are grouped by checksum, length, coder and byte count without building Java
 * strings. Groups with more than one instance are sorted by length × count, largest first. For up
 * to 500 of them, a second pass reads the real text and regroups by it, so checksum collisions are
 * split apart. Progress runs from 0 to 50 in the first pass and from 50 to 100 in the second.
 */
package com.zendeno.core.e.report;

import com.zendeno.agent.io.AgentOutput;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.CallTreeTableModel;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.primitive.ArrayIntSequence;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateStringsInspection
{
    private HeapAnalysis heap;

    public DuplicateStringsInspection(HeapAnalysis heap)
    {
        this.heap = heap;
    }

    /**
     * Only Strings whose length is at least limit are considered. The result is capped at the
     * first 500 checksum groups and sorted by instance count × description length.
     */
    public ProfilingData inspect(HeapObjectSet objectSet, int limit) throws IOException
    {
        if (!heap.isShowInstances())
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
        
        // These are field positions of the String class. -1 means the String class has no such
        // field, and the checks below pick a read path from that.
        int offsetField = heap.getProgress().getOffsetFieldIndex();
        int valueField = heap.getProgress().getValueFieldIndex();
        int countField = heap.getProgress().getCountFieldIndex();
        int coderField = heap.getProgress().getCoderFieldIndex();
        if (heap.getProgress().getValueFieldIndex() == -1)
            return new HeapDumpSetCollection("Did not recognize String class.");

        // The checksum stream is reset per String in addEntry, so after readValue its value covers
        // only that String's content.
        ChecksumOutputStream checksumOutputStream = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        AgentOutput output = new AgentOutput(checksumOutputStream, heap.getOutput());
        Map<DuplicateStringGroup, DuplicateStringGroup> map = new HashMap<>();
        // This single key object is refilled for every map lookup, so a miss is the only case that
        // allocates a group.
        DuplicateStringGroup reuse = new DuplicateStringGroup();
        int nr = objectSet.getCount();
        long pos = 0;
        for (IntIterator it = objectSet.iterateObjects(); it.hasNext();)
        {
            heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 50 * (++pos) / nr);
            int i = it.next();
            RecordEntry entry = heap.getEntryAt(i);
            if (entry.getKind() == HeapObjectType.INSTANCE && entry.getObject() != null)
            {
                if (entry.getObject().getClassName().equals("java.lang.String"))
                {
                    // With count and offset fields, a String's length and start come from its own
                    // fields and can cover only part of the shared array. Strings shorter than
                    // limit are skipped before the array is read.
                    if (countField > -1 && offsetField > -1)
                    {
                        CallTreeTableModel item = (CallTreeTableModel)heap.getItem(i, true);
                        int count = (int)item.getValues().get(countField);
                        if (count >= limit)
                        {
                            int offset = (int)item.getValues().get(offsetField);
                            // The field value is read as a long, then narrowed to an int object
                            // index. -1 is skipped because there is no array to read.
                            int ref = (int) (long)item.getValues().get(valueField);
                            if (ref != -1)
                            {
                                addEntry(checksumOutputStream, output, map, reuse, i, count, offset, (byte)-1, (ArrayElement) heap.getTreeItem(ref, null));
                            }
                        }
                    }
                    else
                    {
                        byte coder;
                        int ref;
                        // When a coder field exists, the array reference and coder come from the
                        // instance. Otherwise the progress object resolves the value array
                        // directly and coder stays -1.
                        if (coderField > -1)
                        {
                            CallTreeTableModel item = (CallTreeTableModel)heap.getItem(i, true);
                            ref = (int) (long)item.getValues().get(valueField);
                            coder = (byte)item.getValues().get(coderField);
                        }
                        else
                        {
                            ref = heap.getProgress().getValueIndexOf(i);
                            coder = -1;
                        }
                        if (ref != -1)
                        {
                            BaseTreeModel element = heap.getTreeItem(ref, null);
                            if (element instanceof ArrayElement)
                            {
                                int count = ((ArrayElement)element).getSize();
                                // With coder 1 (UTF-16) two array bytes make one char, so a
                                // 20-byte array counts as 10 chars against limit. The full byte
                                // size is still passed on as the length.
                                if (coder == 1)
                                    count /= 2;
                                if (count >= limit)
                                {
                                    addEntry(checksumOutputStream, output, map, reuse, i, ((ArrayElement)element).getSize(), 0, coder, (ArrayElement) element);
                                }
                            }
                        }
                    }
                }
            }
        }

        List<DuplicateStringGroup> instanceList = new ArrayList<>();
        for (DuplicateStringGroup group : map.values())
            if (group.instances.size() > 1)
                instanceList.add(group);
        // The checksum map is no longer needed, so dropping it lets its memory be freed before the
        // second pass.
        map = null;
        Collections.sort(instanceList);
        
        // total counts the instances in the groups that will be processed and serves as the
        // denominator for second-pass progress.
        int total = 0;
        pos = 0;
        for (int i = 0; i < instanceList.size() && i < 500; i++)
        {
            DuplicateStringGroup group = instanceList.get(i);
            total += group.instances.size();
        }
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        for (int i = 0; i < instanceList.size() && i < 500; i++)
        {
            DuplicateStringGroup group = instanceList.get(i);
            if (group.instances.size() > 1)
            {
                // Instances in one checksum group can still differ in text, so they are split
                // again by their real content.
                Map<DuplicateStringKey, ArrayIntSequence> instanceMap = new HashMap<>();
                for (IntIterator it = group.instances.iterator(); it.hasNext();)
                {
                    heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 50 + 50 * (++pos) / total);

                    int index = it.next();
                    // group.byteSize and group.coder tell readString how much to read and how to
                    // decode it. All instances in a group share these values.
                    String s = heap.getProgress().readString(index, group.byteSize, group.coder);
                    DuplicateStringKey key = new DuplicateStringKey(s, group.wastedBytes());
                    ArrayIntSequence set = instanceMap.get(key);
                    if (set == null)
                        instanceMap.put(key, set = new ArrayIntSequence());

                    set.add(index);
                }
                
                for (Map.Entry<DuplicateStringKey, ArrayIntSequence> stringSetEntry : instanceMap.entrySet())
                {
                    ArrayIntSequence objectSetSet = stringSetEntry.getValue();
                    // A text seen only once in its checksum group was a checksum collision, not a
                    // duplicate, and is dropped.
                    if (objectSetSet.size() > 1)
                    {
                        HeapObjectSet objectSet2 = heap.newObjectSet(false);
                        for (IntIterator it = objectSetSet.iterator(); it.hasNext(); )
                        {
                            int index = it.next();
                            objectSet2.addEntry(heap.getEntryAt(index), index);
                        }

                        // The entry's size is the length of its description, which is what the
                        // "String Length" column shows.
                        result.addEntry(stringSetEntry.getKey().describe(), objectSet2).setDeepSize(stringSetEntry.getKey().describe().length());
                    }
                }
            }
        }

        if (result.getEntries().size() == 0)
            result.setEmptyMessage("No duplicate Strings in this set.");
        // Capped is set when more than 500 duplicate groups existed, since only the first 500 were
        // expanded.
        result.setCapped(instanceList.size() > 500);
        // Sorts in descending order by instances × size. Two copies of a 40-char description (80)
        // rank above five of a 10-char one (50).
        result.getEntries().sort((e1, e2) -> Integer.compare(e2.getSet().getInstanceCount() * (int)e2.getSize(),
                                                             e1.getSet().getInstanceCount() * (int)e1.getSize()));
        result.setLabels("Duplicate String", "String Length", false);
        return result;
    }

    /**
     * Computes the checksum of element's content from offset for length units and files instance i
     * under the matching group. A new group is created on the first occurrence of a key.
     */
    private void addEntry(ChecksumOutputStream checksumOutputStream, AgentOutput output, Map<DuplicateStringGroup, DuplicateStringGroup> map, DuplicateStringGroup reuse, int i, int length, int offset, byte coder, ArrayElement element)
    throws IOException
    {
        checksumOutputStream.reset();
        // readValue writes the content through output into the checksum stream. Its return value
        // is kept as the byte count and becomes part of the group key.
        int byteSize = (int) element.readValue(output, offset, length);
        int checksum = (int) checksumOutputStream.getValue();
        // The reused key is only used for the lookup. A stored key is always a separate object,
        // because reuse is refilled on the next call.
        DuplicateStringGroup group = map.get(reuse.reset(checksum, length, coder, byteSize));
        if (group == null)
        {
            group = new DuplicateStringGroup(checksum, length, coder, byteSize);
            map.put(group, group);
        }

        group.addInstance(i);
    }

    /**
     * A key for Strings whose checksum, length, coder and byte count all match, together with the
     * object indices of those Strings. Its ordering puts the most total length first.
     */
    private static class DuplicateStringGroup implements Comparable
    {
        private int byteSize;
        /**
         * Holds the Adler-32 checksum passed in by addEntry.
         */
        int position;
        int length;
        byte coder;
        ArrayIntSequence instances = new ArrayIntSequence(1);

        private DuplicateStringGroup(int position, int length, byte coder, int byteSize)
        {
            this.position = position;
            this.length = length;
            this.coder = coder;
            this.byteSize = byteSize;
        }

        public DuplicateStringGroup()
        {
        }

        public DuplicateStringGroup reset(int position, int length, byte coder, int byteSize)
        {
            this.position = position;
            this.length = length;
            this.coder = coder;
            this.byteSize = byteSize;
            return this;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            DuplicateStringGroup that = (DuplicateStringGroup) other;

            if (position != that.position) return false;
            if (length != that.length) return false;
            if (coder != that.coder) return false;
            if (byteSize != that.byteSize) return false;
            
            return true;
        }

        @Override
        public int hashCode()
        {
            int result = position;
            result = 31 * result + length;
            result = 31 * result + coder;
            result = 31 * result + byteSize;
            return result;
        }

        public void addInstance(int i)
        {
            instances.add(i);
        }

        /**
         * Yields other's length × count minus this one's. A group of 10 chars × 3 compared with
         * one of 5 × 8 gives 40 − 30 = 10, so the larger total sorts first.
         */
        public int wasteDifference(DuplicateStringGroup other)
        {
            return other.length * other.instances.size() - length * instances.size();
        }

        /**
         * -1 means the bytes read match the length, so the whole text was read. Otherwise the
         * value is the number of chars read, halved from bytes for UTF-16 (coder 1), and it is
         * shown as a prefix length.
         */
        public int wastedBytes()
        {
            if (byteSize != length)
            {
                if (coder == -1 || coder == 0)
                    return byteSize;
                else
                    return byteSize / 2; // two bytes per char
            }
            else
            {
                return -1;
            }
        }

        @Override
        public int compareTo(Object other)
        {
            return wasteDifference((DuplicateStringGroup)other);
        }
    }

    /**
     * A key for the second pass: the decoded text plus the prefix length from wastedBytes, where
     * -1 means the full text.
     */
    private static class DuplicateStringKey
    {
        private String text;
        private int length;

        private DuplicateStringKey(String text, int length)
        {
            this.text = text;
            this.length = length;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DuplicateStringKey that = (DuplicateStringKey) o;

            if (length != that.length) return false;
            if (text != null ? !text.equals(that.text) : that.text != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + length;
            return result;
        }

        /**
         * For example, text "abc" with length 3 gives: first 3 chars of "abc".
         */
        public String describe()
        {
            if (length == -1)
                return text;
            else
                return "first " + length + " chars of \"" + text + "\"";
        }
    }
}
