package com.zendeno.core.heap.refs;

/**
 * An object index whose records hold the first three referrers of each object inline; a zero slot
 * is empty and ends the inline list.
 */
public interface RefIndex
{
    /**
     * The record of the id; an id not seen before is given a slot.
     */
    RefRecord find(long id);

    /**
     * Hands every record of the index to the visitor, in slot order.
     */
    void forEachRecord(RefRecordVisitor visitor);

    /**
     * The three inline referrer slots of one object.
     */
    interface RefRecord
    {
        long getFirst();

        long getSecond();

        long getThird();

        void setFirst(long id);

        void setSecond(long id);

        void setThird(long id);
    }

    interface RefRecordVisitor
    {
        void visit(RefRecord rec);
    }
}
