/*
 * Wizard action that starts snapshot analysis for the comparison behind the memory-type page.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison2.SnapshotAnalysisStepBase;

class AnalyzeSnapshotsPage extends SnapshotAnalysisStepBase
{
    final MemoryTypeStep step;

    AnalyzeSnapshotsPage(MemoryTypeStep step)
    {
        this.step = step;
    }

    @Override
    public boolean validate(WizardPanel2 wizardPanel)
    {
        try
        {
            step.getComparison().startAnalysis();
        }
        catch (SnapshotException e)
        {
            // A failed analysis only shows its message; validate still returns true, so the
            // failure does not block the wizard.
            setMessage("Error analyzing snapshots: " + e.getMessage());
        }
        return true;
    }
}
