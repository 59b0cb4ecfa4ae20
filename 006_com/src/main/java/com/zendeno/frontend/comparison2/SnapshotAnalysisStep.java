/*
 * Wizard step that runs the comparison's analysis when validated. A SnapshotException becomes a
 * failed validation that carries the error text and the page name.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;

class SnapshotAnalysisStep extends SnapshotAnalysisStepBase {

	final Comparison snapshot;
	final ComparisonPage page;

	SnapshotAnalysisStep(ComparisonPage page, Comparison snapshot) {
		super();
		this.page = page;
		this.snapshot = snapshot;
	}

	@Override
	public boolean validate(WizardPanel2 wiz) {
		try {
			// On success the step returns true without setting any message.
			snapshot.startAnalysis();
			return true;
		}
		catch (SnapshotException e) {
			String message = "Error analyzing snapshots: " + e.getMessage();
			setHelpKey(message);
			setMessage(page.getName());
			return false;
		}
	}

}
