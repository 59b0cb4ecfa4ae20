/*
 * Carries a growable list of class references and a flag set when the list was capped.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ClassRef;

import java.util.ArrayList;

public class ObjectListResponse extends ProfilingData {
    private ArrayList<ClassRef> entries;
    private boolean capped;

    public ObjectListResponse(boolean capped) {
        this.capped = capped;
        entries = new ArrayList<>();
    }

    /**
     * The error form leaves entries null, while the capped form starts with an empty list.
     */
    public ObjectListResponse(Throwable th) {
        super(th);
    }

    public ArrayList<ClassRef> getEntries() {
        return entries;
    }

    public boolean isCapped() {
        return capped;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
