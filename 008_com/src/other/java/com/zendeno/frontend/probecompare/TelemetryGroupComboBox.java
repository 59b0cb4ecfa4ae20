/*
 * Combo box of telemetry groups built from a flat telemetry list in which level 0 marks a group
 * header. It lists every header, plus any telemetries that come before the first header, each on
 * its own. Items are rendered by display name, and a previous selection equal to a new header is
 * selected again.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.agent.probe.structures.Telemetry;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class TelemetryGroupComboBox extends JComboBox {

    public TelemetryGroupComboBox() {
        clearItems();
        setRenderer(new TelemetryGroupRenderer());
    }

    public void populate(List<Telemetry> telemetries) {
        Telemetry previousItem = (Telemetry) getSelectedItem();
        clearItems();
        // A null list leaves the box empty.
        if (telemetries == null) return;
        boolean foundGroup = false;
        for (Telemetry telemetry : telemetries) {
            if (telemetry.getLevel() == 0) {
                foundGroup = true;
                addItem(telemetry);
                // Reselection uses equals, so an equal header in a new list counts as the same
                // choice.
                if(telemetry.equals(previousItem)) {
                    setSelectedItem(telemetry);
                }
            } else if(!foundGroup) {
                addItem(telemetry);
            }
        }
    }

    public void clearItems() {
        removeAllItems();
    }

    public Telemetry getSelectedTelemetry() {
        return (Telemetry) getSelectedItem();
    }

    public boolean hasSelection() {
        return(getSelectedItem() != null);
    }


    private class TelemetryGroupRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if(value instanceof Telemetry) {
                value = ((Telemetry)value).getDisplayName();
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

}
