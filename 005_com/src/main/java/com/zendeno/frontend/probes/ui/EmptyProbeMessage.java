/*
 * A combo box over Probe items that shows each probe by its toString and hands the base class a
 * bracketed placeholder text through getEmptyMessage.
 */
package com.zendeno.frontend.probes.ui;

import com.zendeno.display.Probe;
import com.zendeno.frontend.comparison.probe.ItemComboBox;

public class EmptyProbeMessage extends ItemComboBox<Probe> {
    public EmptyProbeMessage() {
        super(Probe.class);
    }

    @Override
    protected String formatItem(Probe probe) {
        return probe.toString();
    }

    @Override
    protected String getEmptyMessage() {
        return "[no probes were recorded]";
    }
}
