/*
 * Callback a wizard invokes with each phase it enters and with its event names.
 */
package com.welneria.framework.wizard;

public interface PhaseListener {
    void onPhaseChanged(String phase);
}
