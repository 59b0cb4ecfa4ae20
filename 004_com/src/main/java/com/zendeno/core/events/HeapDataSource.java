/*
 * Declares access to a data reader with its offset and pending and compressed flags.
 */
package com.zendeno.core.events;

import com.zendeno.core.comm.DataReader;

public interface HeapDataSource {
    int getOffset();

    DataReader getReader();

    boolean isPending();

    boolean isCompressed();
}
