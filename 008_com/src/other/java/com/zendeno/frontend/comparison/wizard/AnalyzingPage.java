/*
 * Wizard page that starts the comparison's snapshot analysis when the user moves past it. It first
 * lets the superclass validate, then calls onStart, and runs the analysis as a wizard task only
 * when the comparison needs it and a GUI is present.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.core.snapshot.SnapshotException;
import com.sylanex.gui.wizard.WizardDialog;

public abstract class AnalyzingPage extends ComparisonPage {

    protected AnalyzingPage(Comparison comparison, String name) {
        super(comparison, name);
    }

    @Override
    public boolean onNext() {
        if (!super.onNext()) {
            return false;
        }

        final Comparison comparison = getComparison();
        comparison.onStart();
        // In no-GUI mode, or when the comparison needs no analysis, the page only advances.
        if (comparison.isAnalysisRequired() && !isLimited()) {
            getWizard().runTask(new WizardTask() {
                @Override
                public boolean perform(WizardDialog o) {
                    try {
                        comparison.runAnalysis();
                        return true;
                    } catch (SnapshotException e) {
                        showError("Error analyzing snapshots: " + e.getMessage());
                        // A failed analysis shows the error and marks this page as failed by its
                        // name.
                        markFailed(AnalyzingPage.this.getName());
                        return false;
                    }
                }
            });
        }

        return true;
    }

}
