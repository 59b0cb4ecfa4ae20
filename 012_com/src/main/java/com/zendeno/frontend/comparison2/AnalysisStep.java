/*
 * Adds a snapshot-analysis check on top of the ordinary page validation. Once the base checks
 * pass, the comparison type is prepared, and if it needs analysis and isBusy() is false, an
 * analysis run is queued on the wizard instead of being run here.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.snapshot.SnapshotException;

/**
 * Base class for comparison wizard pages that queue a snapshot analysis when they are validated.
 */
public abstract class AnalysisStep extends WizardPage
{
    protected AnalysisStep(ComparisonType type, String name)
    {
        super(type, name);
    }

    @Override
    public boolean validatePage()
    {
        if (!super.validatePage())
        {
            return false;
        }
        final ComparisonType type = getComparisonType();
        type.onPrepare();
        if (type.requiresAnalysis() && !isBusy())
        {
            // The check is queued, not run: the wizard's background worker runs it later, so
            // analysis errors surface there and this method still returns true.
            getWizard().addCheck(new SilentValidator() {
                public boolean validate(ComparisonWizard wizard)
                {
                    try
                    {
                        type.runAnalysisStep();
                        return true;
                    }
                    catch (SnapshotException e)
                    {
                        setMessage("Error analyzing snapshots: " + e.getMessage());
                        setTitle(AnalysisStep.this.getName());
                        return false;
                    }
                }
            });
        }
        return true;
    }
}
