/*
 * Reference list over thread-value entries; both constructors delegate to RefListBase.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.data.ThreadValues;

import java.util.List;

public class ObjectRefList extends RefListBase {
    public ObjectRefList() {
    }


    public ObjectRefList(List<ThreadValues.Entry> entries) {
        super(entries);
    }
}
