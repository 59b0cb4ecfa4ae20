/*
 * Wizard task that runs the snapshot analysis of a comparison page and turns an analysis failure
 * into an error message. By default it still returns true, so the wizard goes on after the error.
 * Only when built with cancelOnError does it record the session page as the failed page and return
 * false.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.wizard.WizardContext;
import com.zendeno.core.snapshot.AnalysisException;
import com.zendeno.frontend.FrontendMessages;

public class AnalysisStep extends AbstractStep {
    private final ComparisonPage session;
    private final boolean cancelOnError;

    public AnalysisStep(ComparisonPage session) {
        this(session, false);
    }

    public AnalysisStep(ComparisonPage session, boolean cancelOnError) {
        this.session = session;
        this.cancelOnError = cancelOnError;
    }

    @Override
    public boolean analyze(WizardContext wizard) {
        try {
            session.getStep().analyzeSnapshots();
        } catch (AnalysisException e) {
            // The exception's message is passed as the single argument of the alert text.
            setErrorMessage(FrontendMessages.getMessage("error.analyzing.snapshots.0.alert", new Object[] { e.getMessage() } ));
            if (cancelOnError) {
                setFailedPageName(session.getName());
                return false;
            }
        }

        return true;
    }

}
