/*
 * Matches exactly one call record, by comparing the record's id with a stored id.
 */
package com.zendeno.frontend.j.b.f.filter;

import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.CallRecord;

public class RecordIdFilter implements RecordFilter {
    private long recordId;

    public RecordIdFilter(long recordId) {
        this.recordId = recordId;
    }

    public long getRecordId() {
        return recordId;
    }

    @Override
    public boolean matches(CallRecord rec, ProfileSource source) {
        // Compares plain long values, with no lookup in the source.
        return rec.getId() == recordId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RecordIdFilter))
            return false;
        // Two filters are equal when they hold the same record id.
        return recordId == ((RecordIdFilter) obj).recordId;
    }
}
