/*
 * After the superclass commit succeeds, calls the comparison's onFinish and, if it needs analysis
 * outside headless mode, queues a snapshot-analysis task.
 */
package com.zendeno.frontend.comparison2;

public abstract class ComparisonStep extends ComparisonWizardStep
{
	protected ComparisonStep(AbstractComparison comparison, String title)
	{
		super(comparison, title);
	}

	@Override
	public boolean commit()
	{
		if (!super.commit())
		{
			return false;
		}
		AbstractComparison comparison = getComparison();
		comparison.onFinish();
		if (comparison.needsAnalysis() && !isHeadless())
		{
			getWizard().addTask(new AnalyzeSnapshotsStep(this, true));
		}
		return true;
	}
}
