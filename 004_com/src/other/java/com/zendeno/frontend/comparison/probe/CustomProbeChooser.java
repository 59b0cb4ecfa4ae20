/*
 * Probe chooser for custom probe metadata, which shows each probe by its name and a fixed text
 * when no custom probes are present.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.ProbeMetaData2;

public class CustomProbeChooser extends ProbeChooser<ProbeMetaData2> {
    public CustomProbeChooser() {
        super(ProbeMetaData2.class);
    }

    @Override
    protected String formatItem(ProbeMetaData2 item) {
        return item.getName();
    }

    @Override
    protected String getNoItemsText() {
        return "[no custom probes found]";
    }
}
