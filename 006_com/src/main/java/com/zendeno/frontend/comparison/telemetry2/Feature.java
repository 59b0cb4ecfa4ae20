package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Selector of the telemetry group a probe comparison compares. The items are the probe's
 * telemetry descriptors; the selected index is what the comparison stores.
 */
class Feature extends JComboBox {

    /**
     * Replaces the items with the given telemetry descriptors; a null list leaves the selector
     * empty.
     */
    public void setItems(List groups) {
        removeAllItems();
        if (groups != null) {
            for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
                addItem(iterator.next());
            }
        }
    }

    public TelemetryDescriptor getSelectedGroup() {
        return (TelemetryDescriptor) getSelectedItem();
    }

    public boolean hasSelection() {
        return getSelectedItem() != null;
    }
}
