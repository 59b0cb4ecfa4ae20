/*
 * Chooses which memory profile of a snapshot feeds the telemetry comparison. It starts from the
 * base memory-mode profile and uses the comparison's memoryType and memoryPool properties to
 * return the heap total, a named heap pool, the non-heap total or a named non-heap pool.
 */
package com.zendeno.frontend.comparison.view2;

import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.data.profile.ProfileMode;
import com.zendeno.core.data.profile.ProfileSummary;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonHost;
import com.zendeno.frontend.comparison3.MemoryArea;

import java.util.Map;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Model for comparisons of memory telemetries.
 */
public class MemoryComparison extends TelemetryComparison {

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code MemoryComparison} for the given scope.
     *
     * @param host    {@inheritDoc}
     * @param context   The comparison window to which this table will be added.
     */
    public
    MemoryComparison(ComparisonHost host, ComparisonWindow context) {
        // Fixing the mode to MEMORY makes the base findProfile index the snapshot's profile array
        // by MEMORY's ordinal.
        super(host, context, ProfileMode.MEMORY);
    }

    //#################################################################################################################
    // Overwritten methods
    //#################################################################################################################

    /**
     * {@inheritDoc}
     */
    protected ProfileData
    findProfile(Snapshot snapshot) {
        // The cast requires the memory-mode profile to be a ProfileSummary.
        ProfileSummary profile = (ProfileSummary)super.findProfile(snapshot);

        Map propertyMap  = getInfo().getPropertyMap();

        // The properties are read on every call, so each snapshot load uses the current selection.
        MemoryArea         memType = (MemoryArea)getProperty("memoryType",  propertyMap);
        String                pool = (String)   getProperty("memoryPool",  propertyMap);

        // Any area other than HEAP takes the non-heap branch.
        if (memType == MemoryArea.HEAP) {
            // A null pool means the whole area. If a pool name yields null, onItemChanged in
            // TelemetryComparison skips that snapshot.
            if (pool == null)
                return profile;
            else
                return (ProfileData)profile.getHeapPools().get(pool);
        } else {
            if (pool == null)
                return profile.getNonHeapProfile();
            else
                return (ProfileData)profile.getNonHeapPools().get(pool);
        }
    }
}
