/*
 * Wizard for comparing CPU data of two snapshots, titled with localized strings and given the
 * comparison frame and settings. Each call to getComparisonTypes builds a new list with the hot
 * spot comparison first and the call tree comparison second, both bound to this wizard; no
 * platform padding is supplied.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.settings.ComparisonSettings;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class CpuComparisonWizard extends ComparisonWizard {
    public CpuComparisonWizard(ComparisonFrame frame, ComparisonSettings comparison) {
        super(SnapshotMessages.getString("cpu.comparison.wizard.title"), SnapshotMessages.getString("choose.cpu.comparison.label"), frame, comparison);
    }

    @Override
    protected List<ComparisonController> getComparisonTypes() {
        ArrayList<ComparisonController> arrayList = new ArrayList<ComparisonController>();
        arrayList.add(new CpuHotSpotsComparison(this));
        arrayList.add(new CpuCallTreeComparison(this));
        return arrayList;
    }

    @Override
    protected String getPlatformPadding() {
        return null;
    }
}
