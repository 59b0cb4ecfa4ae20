/*
 * Base for snapshot-picking pages whose Next handler, once the inherited checks pass, prepares the
 * task. It then adds an AnalysisStep when the task needs a secondary step, unless isSingleSnapshot
 * reports true.
 */
package com.zendeno.frontend.comparison;

public abstract class SnapshotPage extends ComparisonPage
{
    protected SnapshotPage(WizardStep comparison, String name)
    {
        super(comparison, name);
    }

    @Override
    public boolean onNext()
    {
        if (!super.onNext())
            return false;

        WizardStep comparison = getTask();
        comparison.prepare();
        if (comparison.needsSecondary())
        {
            if (!isSingleSnapshot())
            {
                getController().addStep(new AnalysisStep(this, true));
            }
        }

        return true;
    }
}
