/*
 * Recomputes CallTreeSettingsPanel's connector line through repositionSlider whenever the
 * component it is registered on, the sampling radio button, moves.
 */
package com.zendeno.frontend.profiling;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class SamplingLayoutListener extends ComponentAdapter {
    final CallTreeSettingsPanel panel;

    SamplingLayoutListener(CallTreeSettingsPanel aPanel) {
        super();
        panel = aPanel;
    }

    @Override
    public void componentMoved(ComponentEvent aEvent) {
        panel.repositionSlider();
    }
}
