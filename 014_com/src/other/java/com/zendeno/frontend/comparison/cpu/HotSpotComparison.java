/*
 * Describes the hot spot comparison of the CPU comparison wizard. It supplies a fixed id, title
 * and note, builds a HotspotTreeModel from the comparison info and context, and uses
 * HotSpotOptionsPanel as its view model so hot spot options can be set. It reports that a single
 * snapshot is not supported.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.invocation.HotspotTreeModel;
import com.zendeno.frontend.comparison.wizard.view.ComparisonView;
import com.zendeno.frontend.comparison.wizard.view.ViewModel;

public class HotSpotComparison extends ComparisonView {
    /**
     * Returned by getId as this comparison's identifier.
     */
    public static final String HOT_SPOTS_ID = "HotSpots";

    // Constructor ************************************************************************************************************************************************************************************************************************************************************

    public HotSpotComparison(CpuComparison cpu) {
        super(cpu);
    }

    // Getters/setters ********************************************************************************************************************************************************************************************************************************************

    @Override
    public String getId() {
        return HOT_SPOTS_ID;
    }

    @Override
    public String getTitle() {
        return "Hot spot comparison";
    }

    @Override
    public String getNote() {
        return "Calculates a comparison of the CPU hot spots between two snapshots. Use this comparison for an overview of the changes between two runs.";
    }

    @Override
    protected Comparison createComparison(ComparisonInfo info) {
        // A new model is built on each call from the given info and the context supplied by the
        // base view.
        return new HotspotTreeModel(info, getComparisonContext());
    }

    @Override
    public boolean supportsSingleSnapshot() {
        return false;
    }

    // Overrides **************************************************************************************************************************************************************************************************************************************************************

    @Override
    protected ViewModel createViewModel() {
        // The options panel adds hot spot options to the layout, the command line options, the
        // applied settings and the comparison info.
        return new HotSpotOptionsPanel(this);
    }

}
