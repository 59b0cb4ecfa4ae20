/*
 * Combo for choosing a telemetry group, where entries of type 0 are group headers. populate adds
 * every header, and it adds entries of other types only while no header has been seen yet. It
 * reselects the previous choice when an equal header is still present. The renderer shows each
 * entry's name.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.structures.TelemetryInfo;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class TelemetryGroupComboBox  extends JComboBox<Object>  {

    public TelemetryGroupComboBox() {
        clear();
        setRenderer(new TelemetryRenderer());
    }

    public void populate(List<TelemetryInfo> telemetries) {
        // The previous choice is read before clear removes it.
        TelemetryInfo selected = (TelemetryInfo) getSelectedItem();
        clear();
        // A null list leaves the combo empty, with nothing selected.
        if (telemetries == null)
            return;
        boolean seenGroup = false;
        for (TelemetryInfo item : telemetries) {
            // For example, [x(1), G1(0), a(1), G2(0), b(1)] yields x, G1 and G2. Entries that
            // belong to a group are left out.
            if (item.getType() == 0) {
                seenGroup = true;
                addItem(item);
                if (item.equals(selected))
                    setSelectedItem(item);
            } else if (!seenGroup) {
                // Leading entries are never reselected; when none of the items is reselected, the
                // first item added stays selected.
                addItem(item);
            }
        }
    }
    public void clear() {
        removeAllItems();
    }

    public TelemetryInfo getSelectedTelemetryGroup()
    {
        return (TelemetryInfo) getSelectedItem();
    }

    public boolean hasSelection()
    {
        return getSelectedItem() != null;
    }

    private static class TelemetryRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // A TelemetryInfo is rendered by its name, and other values are rendered unchanged.
            if (value instanceof TelemetryInfo)
                value = ((TelemetryInfo)value).getName();
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
