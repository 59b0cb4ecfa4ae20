/*
 * Receives each phase id the dialog enters, plus its completion and define-rest event strings.
 */
package com.welneria.framework.wizard;

public interface PhaseListener {
    void onPhaseChanged(String phase);
}
