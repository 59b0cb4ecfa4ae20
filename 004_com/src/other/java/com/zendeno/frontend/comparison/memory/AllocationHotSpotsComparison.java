/*
 * Allocation hot-spot comparison type for the memory wizard. It inherits class selection and
 * snapshot handling from AbstractMemoryComparison, and supplies its label, id, description, an
 * allocation hot-spot parameter editor and an options step that carries the allocation hot-spot
 * panel.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterEditor;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.parameter.memory.AllocationHotSpotsEditor;

public class AllocationHotSpotsComparison extends AbstractMemoryComparison {
    public static final String TYPE_NAME = "AllocationHotSpots";

    public AllocationHotSpotsComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("allocation.hot.spot.comparison.label");
    }

    @Override
    public String getComparisonId() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.allocation.hotspots", "Calculates a comparison of the allocation hot spots between two snapshots. Use this comparison to analyze a selected class or package.");
    }

    @Override
    protected ParameterEditor createEditor(ParameterWriter writer) {
        return new AllocationHotSpotsEditor(writer, getEditorContext());
    }

    @Override
    protected MemoryOptionsStep createOptionsStep() {
        return new AllocationHotSpotsOptionsStep(this);
    }
}
