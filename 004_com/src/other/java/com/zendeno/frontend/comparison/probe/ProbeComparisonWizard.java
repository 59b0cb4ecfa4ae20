/*
 * Wizard for comparing probe data of two snapshots, offering the hot spots, call tree and summary
 * comparison steps in that order, each built with this wizard. It gives no help text.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.comparison.owner.ComparisonOwner;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.WizardStep;

import java.util.ArrayList;
import java.util.List;

public class ProbeComparisonWizard extends ComparisonWizard {
    public ProbeComparisonWizard(CompareIcons icons, ComparisonOwner owner) {
        super(FrontendMessages.getMessage("probe.comparison.wizard.title"),
                FrontendMessages.getMessage("choose.probe.comparison.label"),
                icons, owner
        );
    }

    @Override
    protected List<WizardStep> createPages() {
        List<WizardStep> pages = new ArrayList<>();
        pages.add(new ProbeHotSpotsComparison(this));
        pages.add(new ProbeCallTreeComparison(this));
        pages.add(new ProbeSummaryComparison(this));
        return pages;
    }

    @Override
    protected String getWizardHelp() {
        // Null means this wizard has no help text.
        return null;
    }
}
