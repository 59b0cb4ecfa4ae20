package com.zendeno.core.data2;

import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.fileaccess.FileAccess;

/**
 * The object source of the profiler's own snapshot files, where each record starts with the code
 * of its type tag.
 */
public abstract class RecordReaderBase extends ObjectSource
{
    protected RecordReaderBase(HeapItemDump classRecord, HeapItemDump instanceRecord, HeapItemDump arrayRecord)
    {
        super(classRecord, instanceRecord, arrayRecord);
    }

    protected abstract short readShortValue(FileAccess storage);

    protected TypeTag readRecordType(FileAccess input)
    {
        return TypeTag.fromCode(readShortValue(input));
    }
}
