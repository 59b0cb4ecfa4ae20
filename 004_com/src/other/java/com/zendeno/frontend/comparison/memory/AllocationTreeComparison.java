/*
 * Differential allocation tree comparison type for the memory wizard, built on
 * AbstractMemoryComparison for class selection and snapshot data, with its own label, id,
 * description and allocation tree parameter editor.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterEditor;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.parameter.memory.AllocationTreeEditor;

public class AllocationTreeComparison extends AbstractMemoryComparison {
    public static final String TYPE_NAME = "AllocationTree";

    public AllocationTreeComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("allocation.tree.comparison.label");
    }

    @Override
    public String getComparisonId() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.allocation.calltree", "Calculates a differential allocation tree of two snapshots Use this comparison to analyze allocations of a selected class or package in detail.");
    }

    @Override
    protected ParameterEditor createEditor(ParameterWriter writer) {
        return new AllocationTreeEditor(writer, getEditorContext());
    }

    @Override
    protected MemoryOptionsStep createOptionsStep() {
        // The plain memory options step is used, so no hot-spot panel is shown.
        return new MemoryOptionsStep(this);
    }
}
