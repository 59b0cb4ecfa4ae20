package com.welneria.framework.wizard;

/**
 * Receives the phases selected by a wizard, including
 * WizardPanel2.DIALOG_COMPLETED and WizardPanel2.DEFINE_REST.
 * @see WizardPanel2
 */
public interface PhaseHandler {
    /**
     * Called with a phase key or with one of the DIALOG_COMPLETED and DEFINE_REST markers.
     */
    public void onPhaseRequested(String phase);
}
