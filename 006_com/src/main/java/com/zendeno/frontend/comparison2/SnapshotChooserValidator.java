/*
 * Validation action for SnapshotChooserPage that runs the page's validateSelection through
 * SwingUtils.callOnEdt. It passes itself, so messages and focus targets are set on this action.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class SnapshotChooserValidator extends SimpleAction {

	final SnapshotChooserPage page;

	SnapshotChooserValidator(SnapshotChooserPage page, String pageName) {
		super(pageName);
		this.page = page;
	}

	@Override
	public boolean validate(WizardPanel2 wiz) {
		Boolean result = (Boolean) SwingUtils.callOnEdt(new ChooserValidationTask(this, this, wiz));
		// Unboxing assumes callOnEdt returned a non-null Boolean.
		return result;
	}

}
