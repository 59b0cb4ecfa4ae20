/*
 * Describes the CPU hot spot comparison in the CPU comparison wizard: label, identifier HotSpots
 * and a description, plus a CpuHotSpotView built from the computed comparison data and the base
 * view settings. It applies only to CPU snapshots and does not allow a single snapshot. It uses
 * CpuHotSpotOptions, so its options step carries the time-based hot spot control on top of the
 * base options.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.core.data.SnapshotDataType;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.g.b.cpu.CpuHotSpotView;
import com.zendeno.frontend.comparison.difference.AbstractComparison;
import com.zendeno.frontend.comparison.difference.ComparisonOptionsPanel;

import java.util.EnumSet;

public class CpuHotSpotsComparison extends AbstractComparison {
    public static final String HOT_SPOTS = "HotSpots";

    public CpuHotSpotsComparison(CpuComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("hot.spot.comparison.label");
    }

    @Override
    public String getId() {
        return HOT_SPOTS;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.cpu.hotspots", "Calculates a comparison of the CPU hot spots between two snapshots. Use this comparison for an overview of the changes between two runs.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new CpuHotSpotView(data, getViewSettings());
    }

    @Override
    public boolean allowsSingleSnapshot() {
        return false;
    }

    @Override
    protected ComparisonOptionsPanel createOptions() {
        // Passing this comparison gives the option panel its owning comparison.
        return new CpuHotSpotOptions(this);
    }

    @Override
    public EnumSet<SnapshotDataType> getApplicableTypes() {
        return SnapshotDataType.CPU.asSet();
    }
}
