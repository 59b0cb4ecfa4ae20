/*
 * Bundles this package's static-data, instance and object-array readers into the set
 * ThreadHeapDump uses.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.analysis.AbstractObjectReader;

public class ThreadHeapDumpSet extends AbstractObjectReader
{
    public ThreadHeapDumpSet() {
        super(new StaticDataReader(), new ThreadItemReader(), new ObjectRefReader());
    }
}
