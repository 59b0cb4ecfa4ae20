/*
 * Wizard page base class that, once its own validation passes, prepares its definition and queues
 * a background analysis step. The analysis is only queued when the definition supports multiple
 * snapshots and the application is not restricted.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.core.analysis.CoreException;

/**
 * Enqueues an analysis step when the page is validated, for comparison
 * types that support multiple snapshots.
 */
abstract public class AnalyzingPage extends ComparisonPage {

	protected AnalyzingPage(ComparisonType def, String pageName) {
		super(def, pageName);
	}

	@Override
	public boolean validatePage() {
		if (!super.validatePage()) {
			return false;
		}
		final ComparisonType type = getDefinition();
		// prepare runs on every successful validation, even when no analysis step is queued
		// afterwards.
		type.prepare();
		if (type.supportsMultipleSnapshots() && !isRestricted()) {
			// The step is only queued here. ComparisonWizard runs it later in its background
			// worker, the next time it changes step or finishes, so validatePage returns true
			// before any analysis has happened.
			getWizard().enqueue(new StepAction() {
				@Override
				public boolean execute(ComparisonWizard cw) {
					try {
						type.runAnalysis();
						return true;
					} catch (CoreException e) {
						setErrorMessage(
							"Error analyzing snapshots: " + e.getMessage()
						);
						// On failure the wizard is told to go back to this page so the user can
						// change inputs and retry.
						setReturnStep(AnalyzingPage.this.getName());
						return false;
					}
				}
			});
		}
		return true;
	}
}
