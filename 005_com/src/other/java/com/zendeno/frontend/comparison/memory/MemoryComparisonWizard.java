/*
 * Wizard for comparing memory data of two snapshots, titled with localized strings and given the
 * comparison frame and settings. Each call to getComparisonTypes creates a new list of three
 * comparisons bound to this wizard: objects, allocation hot spots and allocation tree, in that
 * order. No platform padding is supplied.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.settings.ComparisonSettings;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparisonWizard extends ComparisonWizard {
    public MemoryComparisonWizard(ComparisonFrame comparisonFrame, ComparisonSettings settings) {
        super(SnapshotMessages.getString("memory.comparison.wizard.title"), SnapshotMessages.getString("choose.memory.comparison.label"), comparisonFrame, settings);
    }

    @Override
    protected List<ComparisonController> getComparisonTypes() {
        ArrayList<ComparisonController> arrayList = new ArrayList<ComparisonController>();
        arrayList.add(new ObjectsComparison(this));
        arrayList.add(new AllocationHotSpotsComparison(this));
        arrayList.add(new AllocationTreeComparison(this));
        return arrayList;
    }

    @Override
    protected String getPlatformPadding() {
        return null;
    }
}
