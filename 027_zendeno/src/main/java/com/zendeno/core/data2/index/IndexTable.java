package com.zendeno.core.data2.index;

import com.zendeno.core.heap.refs.RefIndex;

import java.util.HashMap;
import java.util.Map;

/**
 * The object table of a heap reader: one slot per object id, in the order the ids are first seen,
 * holding the file position of the object's record and its value, the retained size the
 * dominator walk adds up.
 */
public class IndexTable implements RefIndex
{
    private final int wordSize;
    private final int offsetWidth;
    private Map<Long, Integer> slots;
    private long[] ids;
    private long[] positions;
    private long[] values;
    private long[] refs;
    private int count;

    /**
     * size is the number of objects expected; wordSize and offsetWidth are the byte widths of an
     * id and of a file position, which decide whether the table fits in memory.
     */
    public IndexTable(int size, int wordSize, int offsetWidth)
    {
        this.wordSize = wordSize;
        this.offsetWidth = offsetWidth;
        int capacity = Math.max(size, 16);
        slots = new HashMap<Long, Integer>(capacity * 4 / 3 + 1);
        ids = new long[capacity];
        positions = new long[capacity];
        values = new long[capacity];
        refs = new long[capacity * 3];
    }

    /**
     * True when ids, positions, values and the three referrer slots of all slots take at most half
     * the memory the VM may use.
     */
    public boolean fitsInMemory()
    {
        long needed = (long) positions.length * (wordSize + offsetWidth + 8 + 3 * wordSize);
        return needed <= Runtime.getRuntime().maxMemory() / 2;
    }

    /**
     * The slot of the id, or -1 when the id has none.
     */
    public int indexOf(long id)
    {
        Integer slot = slots.get(Long.valueOf(id));
        return slot == null ? -1 : slot.intValue();
    }

    public int size()
    {
        return count;
    }

    /**
     * The entry of the id; an id not seen before gets the next free slot.
     */
    public Entry getEntry(long id)
    {
        Integer slot = slots.get(Long.valueOf(id));
        if (slot == null)
        {
            if (count == positions.length)
            {
                int grown = count + (count >> 1) + 1;
                long[] d = new long[grown];
                long[] p = new long[grown];
                long[] v = new long[grown];
                System.arraycopy(ids, 0, d, 0, count);
                System.arraycopy(positions, 0, p, 0, count);
                System.arraycopy(values, 0, v, 0, count);
                long[] r = new long[grown * 3];
                System.arraycopy(refs, 0, r, 0, count * 3);
                ids = d;
                positions = p;
                values = v;
                refs = r;
            }
            ids[count] = id;
            slot = Integer.valueOf(count++);
            slots.put(Long.valueOf(id), slot);
        }
        return new Entry(slot.intValue());
    }

    public Entry getEntryAt(int index)
    {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        return new Entry(index);
    }

    public void dispose()
    {
        slots.clear();
        ids = new long[0];
        positions = new long[0];
        values = new long[0];
        refs = new long[0];
        count = 0;
    }

    /**
     * The inline referrer record of the id; like getEntry, an id not seen before gets the next
     * free slot, since references can name an object before its own record is read.
     */
    public RefRecord find(long id)
    {
        return getEntry(id);
    }

    public void forEachRecord(RefRecordVisitor visitor)
    {
        for (int i = 0; i < count; i++)
            visitor.visit(new Entry(i));
    }

    /**
     * A view on one slot of the table.
     */
    public class Entry implements RefRecord
    {
        private final int slot;

        Entry(int slot)
        {
            this.slot = slot;
        }

        /**
         * The id of the object the slot was given to.
         */
        public long getObjectId()
        {
            return ids[slot];
        }

        /**
         * The file position of the object's record, 0 when it has none.
         */
        public long getPosition()
        {
            return positions[slot];
        }

        public void setOffset(long position)
        {
            positions[slot] = position;
        }

        /**
         * Notes the file position of the record that holds the object.
         */
        public void addReference(long position)
        {
            positions[slot] = position;
        }

        public long getValue()
        {
            return values[slot];
        }

        public void setValue(long value)
        {
            values[slot] = value;
        }

        /**
         * Adds size to the value.
         */
        public void update(long size)
        {
            values[slot] += size;
        }

        /**
         * The retained size the value holds, capped to an int.
         */
        public int getRetainedSize()
        {
            return (int) Math.min(values[slot], Integer.MAX_VALUE);
        }

        public long getFirst()
        {
            return refs[slot * 3];
        }

        public long getSecond()
        {
            return refs[slot * 3 + 1];
        }

        public long getThird()
        {
            return refs[slot * 3 + 2];
        }

        public void setFirst(long id)
        {
            refs[slot * 3] = id;
        }

        public void setSecond(long id)
        {
            refs[slot * 3 + 1] = id;
        }

        public void setThird(long id)
        {
            refs[slot * 3 + 2] = id;
        }
    }
}
