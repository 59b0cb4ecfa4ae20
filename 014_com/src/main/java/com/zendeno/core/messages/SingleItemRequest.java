/*
 * Adds entries that each hold exactly one id/flag item.
 */
package com.zendeno.core.messages;

import com.zendeno.core.recording.LongFlagRequest;

import java.util.Collections;

public class SingleItemRequest extends CollectionRequest {
    public void addItem(long key, long id, boolean flag) {
        // singletonList is immutable, so no item can be added to that entry's collection later.
        this.addEntry(key, Collections.singletonList(new LongFlagRequest(id, flag)));
    }
}
