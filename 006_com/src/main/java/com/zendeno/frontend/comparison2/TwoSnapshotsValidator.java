/*
 * Validation action for TwoSnapshotsPage that requires both snapshots to be chosen and, when
 * allowSameSnapshot is true, requires them to differ.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.comparison.SnapshotFile;

class TwoSnapshotsValidator extends SimpleAction {

	final TwoSnapshotsPage page;

	TwoSnapshotsValidator(TwoSnapshotsPage page, String pageName) {
		super(pageName);
		this.page = page;
	}

	@Override
	public boolean validate(WizardPanel2 wiz) {
		SnapshotFile firstSnapshot = page.getFirstSnapshot();
		SnapshotFile secondSnapshot = page.getSecondSnapshot();
		if (firstSnapshot == null || secondSnapshot == null) {
			setHelpKey("Please select two snapshots.");
			// Focus goes to the first combo when it is empty, otherwise to the second.
			setFocusTarget(firstSnapshot == null ? page.firstCombo : page.secondCombo);
			return false;
		}

		// Compares by identity; both combos hold the same SnapshotFile objects taken from the
		// session list.
		if (page.allowSameSnapshot && firstSnapshot == secondSnapshot) {
			setHelpKey("Please select two different snapshots.");
			setFocusTarget(page.secondCombo);
			return false;
		}

		return true;
	}

}
