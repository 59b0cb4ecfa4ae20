package com.zendeno.core.readers;

import com.zendeno.core.data2.RecordReaderBase;
import com.zendeno.core.fileaccess.FileAccess;

/**
 * The record readers of the current snapshot format: class, instance and array records, in that
 * order.
 */
public class ReaderFactory extends RecordReaderBase
{
    public ReaderFactory()
    {
        super(new StaticDataReader(), new ClassItemReader(), new LongListReader());
    }

    protected short readShortValue(FileAccess storage)
    {
        return storage.readShort();
    }
}
