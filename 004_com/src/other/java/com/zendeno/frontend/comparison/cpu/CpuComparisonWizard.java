/*
 * Wizard for CPU comparisons that offers the hot-spot and call-tree comparisons, with titles taken
 * from the message bundle and no help text.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.comparison.owner.ComparisonOwner;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.WizardStep;

import java.util.ArrayList;
import java.util.List;

public class CpuComparisonWizard extends ComparisonWizard {

    public CpuComparisonWizard(CompareIcons icons, ComparisonOwner owner) {
        super(FrontendMessages.getMessage("cpu.comparison.wizard.title"),
              FrontendMessages.getMessage("choose.cpu.comparison.label"), icons, owner);
    }

    @Override
    protected List<WizardStep> createSteps() {
        // Steps are added in a fixed order, hot spots before call tree, and each one gets this
        // wizard as its owner.
        ArrayList<WizardStep> result = new ArrayList<WizardStep>();
        result.add(new HotSpotsComparison(this));
        result.add(new CallTreeComparison(this));
        return result;
    }

    @Override
    protected String getHelpText() {
        return null;
    }
}
