package com.zendeno.core.data2;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.fileaccess.FileAccess;
import com.zendeno.core.util.collections.index.HeapIndex;

import java.io.IOException;

/**
 * Reads the objects of a dump file for the heap reader: a format names the kind of each record,
 * and a copy of the matching record prototype (class, instance or array) reads the record body.
 */
public abstract class ObjectSource
{
    private final HeapItemDump classRecord;
    private final HeapItemDump instanceRecord;
    private final HeapItemDump arrayRecord;

    protected ObjectSource(HeapItemDump classRecord, HeapItemDump instanceRecord, HeapItemDump arrayRecord)
    {
        this.classRecord = classRecord;
        this.instanceRecord = instanceRecord;
        this.arrayRecord = arrayRecord;
    }

    /**
     * Reads the kind of the record at the storage's position.
     */
    protected abstract TypeTag readRecordType(FileAccess input) throws IOException;

    /**
     * Reads the next record at the reader's position; arrays of every element type share the
     * array prototype.
     */
    public HeapItemDump read(AbstractHeapReader reader, HeapIndex<ClassData> classes, ItemVisitor visitor,
            boolean first) throws IOException
    {
        TypeTag type = readRecordType(reader.getStorage());
        HeapItemDump prototype;
        if (type == TypeTag.CONCRETE_CLASS)
            prototype = classRecord;
        else if (type == TypeTag.INSTANCE_OF_CLASS)
            prototype = instanceRecord;
        else
            prototype = arrayRecord;
        HeapItemDump item;
        try
        {
            item = (HeapItemDump) prototype.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IOException(e);
        }
        item.resetClassTable(classes);
        // The record reads its body by the kind the format named, e.g. object or primitive array.
        item.setKind(type);
        item.dumpTo(reader, visitor, first);
        return item;
    }
}
