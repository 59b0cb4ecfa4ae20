/*
 * Predicate that decides whether a monitor event belongs to a hidden element, with the snapshot
 * available for lookups.
 */
package com.zendeno.frontend.tree.filter;

import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.MonitorEvent;

public interface HiddenElementFilter {

	boolean matches(MonitorEvent event, SnapshotView snapshot);
}
