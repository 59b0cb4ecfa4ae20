/*
 * Combo box of probe configurations that shows each probe by its name, and shows a
 * no-custom-probes message when it is loaded with an empty list.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.ProbeConfig;

public class CustomProbeChooser extends ItemComboBox<ProbeConfig> {
    public CustomProbeChooser() {
        super(ProbeConfig.class);
    }

    @Override
    protected String formatItem(ProbeConfig probe) {
        return probe.getName();
    }

    @Override
    protected String getEmptyMessage() {
        return "[no custom probes found]";
    }
}
