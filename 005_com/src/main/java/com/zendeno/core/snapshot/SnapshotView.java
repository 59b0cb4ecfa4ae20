/*
 * Combines value, snapshot and class lookups, and adds a filter-level accessor.
 */
package com.zendeno.core.snapshot;

public interface SnapshotView extends ValueLookup, SnapshotLookup, ClassDescProvider {
    com.zendeno.core.model.FilterLevel getProbeSet();
}
