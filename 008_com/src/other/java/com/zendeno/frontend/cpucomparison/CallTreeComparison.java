/*
 * Registers the call-tree variant of the CPU comparisons. It supplies the title, type name and
 * description shown for it, and builds a CallTreeComparisonPanel from the gathered ComparisonInfo
 * and the shared context. Its settings page is the plain ProfileOptions, so unlike the hot spot
 * variant it collects no class filter.
 */
package com.zendeno.frontend.cpucomparison;

import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.ui.cpu.CallTreeComparisonPanel;
import com.zendeno.frontend.comparison.wizard.profile.ProfileComparison;
import com.zendeno.frontend.comparison.wizard.profile.ProfileOptions;

public class CallTreeComparison extends ProfileComparison {

    public CallTreeComparison(CpuComparisonGroup group) {
        super(group);
    }

    @Override
    public String getTitle() {
        return "Call tree comparison";
    }

    @Override
    public String getTypeName() {
        return "CallTree";
    }

    @Override
    public String getDescription() {
        return "Calculates a differential call tree of two snapshots. "
            + "Use this comparison to show a detailed analysis of of the performance changes between two runs.";
    }

    @Override
    protected ComparisonPanel createView(ComparisonInfo comparisonInfo) {
        return new CallTreeComparisonPanel(comparisonInfo, getContext());
    }

    @Override
    public boolean isPairComparison() {
        return false;
    }

    @Override
    protected ProfileOptions createSettings() {
        // Plain profile options with no extra rows; the page holds this comparison as its parent.
        return new ProfileOptions(this);
    }
}
