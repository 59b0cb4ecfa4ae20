/*
 * Declares what a group of snapshots taking part in a comparison must offer: loading a snapshot
 * into an index slot, opening the group, reporting its size and supported event types, and
 * refreshing. Two constants name the idle and loaded states.
 */
package com.zendeno.frontend.snapshots;

import com.zendeno.core.base.EventType;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.snapshot2.Snapshot;

import java.util.EnumSet;

public interface ComparisonSnapshots {

    static final int STATE_IDLE = 0;
    static final int STATE_LOADED = 1;

    public boolean isLoaded();

    public void loadSnapshot(int idx, Snapshot snapshot) throws AnalysisException;

    public void open() throws AnalysisException;

    public int size();

    public EnumSet<EventType> getCapabilities();

    public void refresh();
}
