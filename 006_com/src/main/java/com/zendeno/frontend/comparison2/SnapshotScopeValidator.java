/*
 * Validation action for SnapshotScopePage that fails when "Selected snapshots" is chosen but fewer
 * than two snapshots are selected in the main window. "All available snapshots" always passes.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class SnapshotScopeValidator extends SimpleAction {

	final SnapshotScopePage page;

	SnapshotScopeValidator(SnapshotScopePage page, String pageName) {
		super(pageName);
		this.page = page;
	}

	@Override
	public boolean validate(WizardPanel2 wiz) {
		if (page.selectedOnlyOption.isSelected() && page.countSnapshots() < 2) {
			setHelpKey("Please select at least 2 snapshots in the main window for this option.");
			return false;
		}
		return true;
	}

}
