/*
 * Registers the hot spot variant of the CPU comparisons. It names itself and builds a
 * HotspotComparisonPanel from the ComparisonInfo and the shared context. Its settings page is
 * FilteredClassesComparison, so its parameters include a filtered classes entry and the command
 * line accepts the class filter option.
 */
package com.zendeno.frontend.cpucomparison;

import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.ui.cpu.HotspotComparisonPanel;
import com.zendeno.frontend.comparison.wizard.profile.ProfileComparison;
import com.zendeno.frontend.comparison.wizard.profile.ProfileOptions;

public class HotSpotComparison extends ProfileComparison {

    public HotSpotComparison(CpuComparisonGroup group) {
        super(group);
    }

    @Override
    public String getTitle() {
        return "Hot spot comparison";
    }

    @Override
    public String getTypeName() {
        return "HotSpots";
    }

    @Override
    public String getDescription() {
        return "Calculates a comparison of the CPU hot spots between two snapshots. "
            + "Use this comparison for an overview of the changes between two runs.";
    }

    @Override
    protected ComparisonPanel createView(ComparisonInfo comparisonInfo) {
        return new HotspotComparisonPanel(comparisonInfo, getContext());
    }

    @Override
    public boolean isPairComparison() {
        return false;
    }

    @Override
    protected ProfileOptions createSettings() {
        // Satisfies the ProfileOptions return type because FilteredClassesComparison extends that
        // class.
        return new FilteredClassesComparison(this);
    }

}
