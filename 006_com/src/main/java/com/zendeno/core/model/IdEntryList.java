/*
 * Pairs a Long id with an untyped list of entries; TimeSlice.findEntry looks these pairs up by id.
 */
package com.zendeno.core.model;

import java.util.ArrayList;

public class IdEntryList {

    private Long id;
    private ArrayList entries;

    public IdEntryList(Long id, ArrayList entries) {
        this.id = id;
        this.entries = entries;
    }

    public Long getId() {
        return id;
    }


    public ArrayList getEntries() {
        return entries;
    }
}
