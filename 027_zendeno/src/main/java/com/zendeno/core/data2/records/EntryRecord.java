package com.zendeno.core.data2.records;

import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.fileaccess.FileAccess;

import java.io.IOException;

/**
 * A root entry of a heap dump: the kind of root and the id of the object it holds, with the id
 * of the object it points from, 0 when there is none.
 */
public class EntryRecord
{
    protected ReferenceKind kind;
    protected long id;
    protected long info;

    public EntryRecord()
    {
    }

    public EntryRecord(ReferenceKind kind, long id)
    {
        this.kind = kind;
        this.id = id;
    }

    /**
     * Reads the record at the storage position: its kind id as one byte, then the object id in
     * the dump's id size.
     */
    public void readFrom(AbstractHeapReader reader) throws IOException
    {
        FileAccess storage = reader.getStorage();
        kind = ReferenceKind.fromId(storage.readUnsignedByte());
        id = storage.readSizedValue();
    }

    /**
     * Reads the record as {@link #readFrom(AbstractHeapReader)} does.
     */
    public void load(AbstractHeapReader reader) throws IOException
    {
        readFrom(reader);
    }

    public ReferenceKind getKind()
    {
        return kind;
    }

    public ReferenceKind getType()
    {
        return kind;
    }

    public ReferenceKind getReferenceKind()
    {
        return kind;
    }

    public long getObjectId()
    {
        return id;
    }

    public long getId()
    {
        return id;
    }

    public long getCount()
    {
        return id;
    }

    public Long getInfo()
    {
        return Long.valueOf(info);
    }
}
