/*
 * Supplies ObjectArrayDump's readers: the default static-data reader, ObjectArrayItems, and the
 * default item reader.
 */
package com.zendeno.core.objectarray;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.common.DefaultItemReader;
import com.zendeno.core.analysis.common.DefaultStaticDataReader;

public class ObjectArrayDumpSet extends AbstractObjectReader
{
    public ObjectArrayDumpSet() {
        super(new DefaultStaticDataReader(), new ObjectArrayItems(), new DefaultItemReader());
    }
}
