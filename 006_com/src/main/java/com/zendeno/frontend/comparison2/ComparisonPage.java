/*
 * Wizard page base whose validation starts its comparison. When the comparison can analyze and the
 * page is not restricted, it also queues a SnapshotAnalysisStep on the wizard.
 */
package com.zendeno.frontend.comparison2;

public abstract class ComparisonPage extends ComparisonWizardPage {

	protected ComparisonPage(Comparison comparison, String pageName) {
		super(comparison, pageName);
	}

	@Override
	public boolean validateStep() {
		if (!super.validateStep()) {
			return false;
		}
		Comparison comparison = getComparison();
		comparison.onStart();
		if (comparison.canAnalyze() && !isRestricted()) {
			getWizard3().addAction(new SnapshotAnalysisStep(this, comparison));
		}
		// Returns true even when no analysis step was queued.
		return true;
	}

}
