/*
 * Wraps SnapshotChooserPage.validateSelection in a Callable so SnapshotChooserValidator can run it
 * through SwingUtils.callOnEdt and read back the Boolean.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

import java.util.concurrent.Callable;

class ChooserValidationTask implements Callable {
	/**
	 * Holds the validator itself, which is passed as both owner and action, so help keys and focus
	 * targets set during validation land on that validator.
	 */
	final SimpleAction page;
	final WizardPanel2 wizardStep;
	final SnapshotChooserValidator owner;

	ChooserValidationTask(SnapshotChooserValidator validator, SimpleAction active, WizardPanel2 wizardPanel2) {
		this.owner = validator;
		this.page = active;
		this.wizardStep = wizardPanel2;
	}

	public Boolean compute() {
		Boolean result = owner.page.validateSelection(page, wizardStep);
		return result;
	}

	@Override
	public Object call() throws Exception {
		return compute ();
	}
}
