package com.zendeno.core.data2;

import com.zendeno.core.data.HeapItemDump;

/**
 * The object source of a foreign dump format, whose subclass maps the format's record tags to
 * type tags.
 */
public abstract class FormatReader extends ObjectSource
{
    protected FormatReader(HeapItemDump classRecord, HeapItemDump instanceRecord, HeapItemDump arrayRecord)
    {
        super(classRecord, instanceRecord, arrayRecord);
    }
}
