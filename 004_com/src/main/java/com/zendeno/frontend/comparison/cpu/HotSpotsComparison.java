/*
 * Comparison type for CPU hot spots between two snapshots, offered by the CPU comparison wizard.
 * It supplies its label, id and description text, a hot-spot parameter editor, and a CPU options
 * step that adds the hot-spot options panel. It requires two snapshots and CPU data.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterEditor;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.parameter.cpu.HotSpotsEditor;
import com.zendeno.frontend.comparison.wizard.base.AbstractComparison;
import com.zendeno.frontend.comparison.wizard.base.ComparisonOptionsStep;

import java.util.EnumSet;

public class HotSpotsComparison extends AbstractComparison {
    public static final String TYPE_NAME = "HotSpots";

    public HotSpotsComparison(CpuComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("hot.spot.comparison.label");
    }

    @Override
    public String getComparisonId() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.cpu.hotspots", "Calculates a comparison of the CPU hot spots between two snapshots. Use this comparison for an overview of the changes between two runs.");
    }

    @Override
    protected ParameterEditor createEditor(ParameterWriter writer) {
        return new HotSpotsEditor(writer, getEditorContext());
    }

    /**
     * False here, while the memory comparisons report true, because this comparison works on two
     * snapshots.
     */
    @Override
    public boolean isSingleSnapshot() {
        return false;
    }

    @Override
    protected ComparisonOptionsStep createOptionsStep() {
        return new CpuHotSpotsOptionsStep(this);
    }

    @Override
    public EnumSet<SnapshotFeature> getProfilingTypes() {
        // Limits the comparison to the CPU feature set.
        return SnapshotFeature.CPU.asSet();
    }
}
