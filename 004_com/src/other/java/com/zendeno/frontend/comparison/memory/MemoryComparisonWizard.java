/*
 * Wizard for memory comparisons whose steps are a general step followed by the allocation hot-spot
 * and allocation tree comparisons, with titles from the message bundle and no help text.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.comparison.owner.ComparisonOwner;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.WizardStep;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparisonWizard extends ComparisonWizard {

    public MemoryComparisonWizard(CompareIcons icons, ComparisonOwner owner) {
        super(FrontendMessages.getMessage("memory.comparison.wizard.title"), 
              FrontendMessages.getMessage("choose.memory.comparison.label"), 
              icons, owner);
    }

    @Override
    protected List<WizardStep> createSteps() {
        // MemoryGeneralStep comes first, ahead of both comparison types, and every step receives
        // this wizard.
        ArrayList<WizardStep> result = new ArrayList<WizardStep>();
        result.add(new MemoryGeneralStep(this));
        result.add(new AllocationHotSpotsComparison(this));
        result.add(new AllocationTreeComparison(this));
        return result;
    }

    @Override
    protected String getHelpText() {
        return null;
    }
}
