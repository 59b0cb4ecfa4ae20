/*
 * Base for comparison wizard steps: each instance starts with step index 0 and refuses backward
 * navigation.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.AbstractWizardStep;

/**
 * Comparison base class that handles backward buttons
 */
public abstract class ComparisonBaseStep extends AbstractWizardStep {

	// Constructor ************************************************************************************************************************************************************************************************************************************************************

	protected ComparisonBaseStep() {
		// Set in the constructor, so every subclass starts at index 0 unless it changes the index
		// later.
		setStepIndex(0);
	}

	// Overrides **************************************************************************************************************************************************************************************************************************************************************

	@Override
	public boolean canGoBack() {
		// No step that keeps this override lets the user go back from it.
		return false;
	}

}
