/*
 * Builds a write-only message carrying a collection of class ids plus inclusive and subclass
 * flags. writeTo serializes these after the base message fields, while readFrom refuses to read
 * the message back.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.Collection;

public class ClassFilterCommand extends Message
{
    /**
     * Type tag written right after the base message fields, so the receiver can tell this filter
     * message apart from other message types.
     */
    private static final int FILTER_TYPE_ID = 5;

    private Collection<Long> classIds;
    private boolean inclusive;
    private boolean withSubclasses;

    public ClassFilterCommand(int recipient, Collection<Long> classIds, boolean inclusive, boolean withSubclasses)
    {
        super(recipient);
        this.classIds = classIds;
        this.inclusive = inclusive;
        this.withSubclasses = withSubclasses;

        if (inclusive && withSubclasses)
            throw new IllegalArgumentException("classDescs can only be used in inclusive mode");
    }

    public void readFrom(DataReader in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException
    {
        super.writeTo(out);

        out.writeByte(FILTER_TYPE_ID);
        out.writeBoolean(inclusive);
        out.writeBoolean(withSubclasses);

        // Each id is preceded by a marker byte 1 and the list ends with a 0 byte, so no count is
        // sent. Two ids give 5, inclusive, withSubclasses, 1, id, 1, id, 0.
        for (Long classId : classIds)
        {
            out.writeByte(1);
            out.writePointer(classId);
        }

        out.writeByte(0);
    }

    public Collection<Long> getClassIds()
    {
        return classIds;
    }

    public boolean isInclusive()
    {
        return inclusive;
    }

    public boolean isWithSubclasses()
    {
        return withSubclasses;
    }
}
