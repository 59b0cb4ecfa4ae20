/*
 * Holds a request id and a list of class references, stored as given and returned by getEntries.
 */
package com.zendeno.core.messages;

import com.zendeno.core.model.ClassRef;

import java.util.List;

public class ListRequest extends BaseRequest {
    private final List<ClassRef> entries;

    public ListRequest(int id, List<ClassRef> entries) {
        super(id);
        this.entries = entries;
    }

    public List<ClassRef> getEntries() {
        return entries;
    }
}
