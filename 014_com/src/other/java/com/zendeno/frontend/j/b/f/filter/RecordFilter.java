/*
 * Test that decides whether a call record matches, using a profile source for lookups.
 */
package com.zendeno.frontend.j.b.f.filter;

import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.CallRecord;

public interface RecordFilter {
    boolean matches(CallRecord rec, ProfileSource source);
}
