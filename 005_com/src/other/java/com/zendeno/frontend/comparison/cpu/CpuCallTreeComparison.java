/*
 * Describes the CPU call tree comparison offered by the CPU comparison wizard: it supplies the
 * label, the identifier CallTree and a description, and builds a CpuTree view from the computed
 * comparison data. It does not allow a single snapshot, applies only to CPU data, and uses the
 * plain base option panel with no extra controls.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.core.data.SnapshotDataType;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.g.b.cpu.CpuTree;
import com.zendeno.frontend.comparison.difference.AbstractComparison;
import com.zendeno.frontend.comparison.difference.ComparisonOptionsPanel;

import java.util.EnumSet;

public class CpuCallTreeComparison extends AbstractComparison {
    public static final String CALL_TREE = "CallTree";

    public CpuCallTreeComparison(CpuComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("call.tree.comparison.label");
    }

    @Override
    public String getId() {
        return CALL_TREE;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.cpu.calltree", "Calculates a differential call tree of two snapshots. Use this comparison to show a detailed analysis of of the performance changes between two runs.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        // The view gets the comparison data together with the view settings held by the base
        // comparison.
        return new CpuTree(data, getViewSettings());
    }

    @Override
    public boolean allowsSingleSnapshot() {
        return false;
    }

    @Override
    protected ComparisonOptionsPanel createOptions() {
        // Plain base options, unlike the hot spot comparison, which adds a hot spot control.
        return new ComparisonOptionsPanel(this);
    }

    @Override
    public EnumSet<SnapshotDataType> getApplicableTypes() {
        return SnapshotDataType.CPU.asSet();
    }
}
