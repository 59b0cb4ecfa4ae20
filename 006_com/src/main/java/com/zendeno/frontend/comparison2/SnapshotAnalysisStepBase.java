/*
 * Base for analysis steps; it sets the step level to 0 and reports isMessageFirst as false.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardStep;

public abstract class SnapshotAnalysisStepBase extends WizardStep {

	protected SnapshotAnalysisStepBase() {
		setLevel(0);
	}

	@Override
	public boolean isMessageFirst() {
		return false;
	}

}
