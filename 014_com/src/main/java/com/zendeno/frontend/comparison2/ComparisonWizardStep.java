/*
 * Base class for the comparison wizard's steps: each step is bound either to one comparison given
 * at construction or, when built with only the wizard, to whatever comparison the wizard currently
 * holds. Finishing is allowed from any step, so the finish button starts enabled and hands off to
 * the wizard's finish.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardStep;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.AnalysisHost;

public abstract class ComparisonWizardStep extends WizardStep
{
	protected static final String CONFIRM_ANALYZE_ALL_TITLE = "Confirm analyze all snapshots";

	private AbstractComparison comparison;
	
	protected ComparisonWizardStep(ComparisonWizard wizard, String title)
	{
		super(wizard, title);
	}
	
	protected ComparisonWizardStep(AbstractComparison comparison, String title)
	{
		super(comparison.getWizard(), title);
		this.comparison = comparison;
	}
	
	public void refresh()
	{
	}

	@Override
	public String getHint()
	{
		return null;
	}
	
	@Override
	protected void finishWizard()
	{
		getWizard().finish();
	}
	
	public abstract String getStepTitle();
	
	protected ComparisonWizard getWizard()
	{
		return (ComparisonWizard)getParentWizard();
	}
	
	protected AnalysisHost getContext()
	{
		return getWizard().hideOverlay();
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();
		finishButton.setEnabled(true);
	}

	protected void gotoThisPhase()
	{
		getParentWizard().gotoPhase(getName());		
	}
	
	protected AbstractComparison getComparison()
	{
		// A null field means the wizard-only constructor was used, so the step follows the
		// wizard's current comparison as it changes.
		return comparison != null ? comparison : getWizard().getCurrentComparison();
	}
	
	protected boolean isHeadless()
	{
		return FrontendApplication.getInstance().isHeadless();
	}
	
	@Override
	protected boolean canFinish()
	{
		return true;
	}
}
