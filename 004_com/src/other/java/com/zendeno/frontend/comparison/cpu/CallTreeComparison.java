/*
 * Comparison type for a differential CPU call tree of two snapshots, offered by the CPU comparison
 * wizard. It provides its label, id and description, a call-tree parameter editor, and the plain
 * base options step, which has no extra panel, unlike the hot-spot comparison. It requires two
 * snapshots and CPU data.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterEditor;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.parameter.cpu.CallTreeEditor;
import com.zendeno.frontend.comparison.wizard.base.AbstractComparison;
import com.zendeno.frontend.comparison.wizard.base.ComparisonOptionsStep;

import java.util.EnumSet;

public class CallTreeComparison extends AbstractComparison {
    public static final String TYPE_NAME = "CallTree";

    public CallTreeComparison(CpuComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("call.tree.comparison.label");
    }

    @Override
    public String getComparisonId() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.cpu.calltree", "Calculates a differential call tree of two snapshots. Use this comparison to show a detailed analysis of of the performance changes between two runs.");
    }

    @Override
    protected ParameterEditor createEditor(ParameterWriter writer) {
        return new CallTreeEditor(writer, getEditorContext());
    }

    @Override
    public boolean isSingleSnapshot() {
        return false;
    }

    @Override
    protected ComparisonOptionsStep createOptionsStep() {
        // No subclass is used, so this comparison shows only the inherited options.
        return new ComparisonOptionsStep(this);
    }

    @Override
    public EnumSet<SnapshotFeature> getProfilingTypes() {
        return SnapshotFeature.CPU.asSet();
    }
}
