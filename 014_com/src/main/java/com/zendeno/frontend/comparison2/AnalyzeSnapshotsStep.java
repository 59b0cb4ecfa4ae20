/*
 * A wizard step that runs the owning step's comparison when the user tries to move past it, and
 * turns a snapshot error into an error message.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.snapshot.SnapshotException;

public class AnalyzeSnapshotsStep extends ComparisonBaseStep {
	/**
	 * The owner's comparison is the one that gets executed, and the owner's name is the phase to
	 * jump back to.
	 */
	private final ComparisonWizardStep owner;
	private final boolean ignoreErrors;

	// Constructor ************************************************************************************************************************************************************************************************************************************************************

	public AnalyzeSnapshotsStep(ComparisonWizardStep owner) {
		this(owner, false);
	}
	public AnalyzeSnapshotsStep(ComparisonWizardStep owner, boolean ignoreErrors) {
		this.owner = owner;
		this.ignoreErrors = ignoreErrors;
	}

	// Overrides **************************************************************************************************************************************************************************************************************************************************************

	@Override
	public boolean canProceed(WizardPanel wizardPanel) {
		try {
			// If execute throws, the message is set on this step. With ignoreErrors true, the
			// wizard jumps to the owner's phase and the step refuses to proceed; otherwise the
			// step still returns true.
			owner.getComparison().execute();
		} catch(SnapshotException e) {
			setErrorMessage("Error analyzing snapshots: "+e.getMessage());
			if(ignoreErrors) {
				gotoPhase(owner.getName());
				return false;
			}
		}
		return true;
	}

}
