/*
 * Adds entries that each hold exactly one M built from an id and a boolean.
 */
package com.zendeno.core.comm.C.A;

import java.util.Collections;

public class SingleEntryBatch extends EntryBatch {

    public void add(long timeStamp, long allocId, boolean isMale) {
        // singletonList is immutable, so adding to getMethods() of these entries throws
        // UnsupportedOperationException.
        addEntry(timeStamp, Collections.singletonList(new com.zendeno.core.comm.C.M(allocId, isMale)));
    }

}
