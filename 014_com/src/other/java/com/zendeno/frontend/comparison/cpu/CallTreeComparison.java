/*
 * Describes the call tree comparison of the CPU comparison wizard. It has a fixed id, title and
 * note, builds an InvocationTreeModel from the comparison info and context, and uses the plain
 * ViewModel with no extra options. It reports that a single snapshot is not supported.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.invocation.InvocationTreeModel;
import com.zendeno.frontend.comparison.wizard.view.ComparisonView;
import com.zendeno.frontend.comparison.wizard.view.ViewModel;

public class CallTreeComparison extends ComparisonView {
    /**
     * Returned by getId as this comparison's identifier.
     */
    public static final String CALL_TREE_ID="CallTree";

    // Constructor ************************************************************************************************************************************************************************************************************************************************************

    public CallTreeComparison(CpuComparison cpu) {
        super(cpu);
    }

    // Getters/setters ********************************************************************************************************************************************************************************************************************************************

    @Override
    public String getTitle() {
        return "Call tree comparison";
    }

    @Override
    public String getId() {
        return CALL_TREE_ID;
    }

    @Override
    public String getNote() {
        return "Calculates a differential call tree of two snapshots. Use this comparison to show a detailed analysis of of the performance changes between two runs.";
    }

    @Override
    protected Comparison createComparison(ComparisonInfo info) {
        // A new model is created on every call from the supplied info and the context that the
        // base view provides.
        return new InvocationTreeModel(info, getComparisonContext());
    }

    @Override
    public boolean supportsSingleSnapshot() {
        return false;
    }

    // Overrides **************************************************************************************************************************************************************************************************************************************************************

    @Override
    protected ViewModel createViewModel() {
        // Unlike the hot spot comparison, no extra options panel is added here, so only the base
        // view parameters appear.
        return new ViewModel(this);
    }

}
