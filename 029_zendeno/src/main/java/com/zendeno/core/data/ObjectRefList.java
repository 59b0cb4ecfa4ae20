package com.zendeno.core.data;

import java.util.List;

/**
 * A reference list type with no behavior of its own beyond RefListBase.
 */
public class ObjectRefList extends RefListBase {
    public ObjectRefList() {
    }


    public ObjectRefList(List<RefEntry> entries) {
        super(entries);
    }
}
