/*
 * Wizard action that starts snapshot analysis for the comparison behind a ProbeSettings page.
 * ProbeSettings.analyzeSnapshots queues it when the user first chooses custom probes.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison2.SnapshotAnalysisStepBase;

class ProbeWizardStep extends SnapshotAnalysisStepBase {
    final ProbeSettings settings;

    ProbeWizardStep(ProbeSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns true even when analysis fails, so the wizard goes on. The failure is shown only
     * through setMessage.
     */
    @Override
    public boolean validate(WizardPanel2 wizardPanel2) {
        try {
            settings.getComparison().startAnalysis();
        } catch (SnapshotException e) {
            setMessage("Error analyzing snapshots: " + e.getMessage());
        }

        return true;
    }
}
