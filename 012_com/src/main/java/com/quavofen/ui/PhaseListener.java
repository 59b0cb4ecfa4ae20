/*
 * Callback the wizard calls with each selected phase name, or with a completion or rest signal.
 */
package com.quavofen.ui;

public interface PhaseListener
{
    public void onPhaseChanged(String phaseName);
}
