/*
 * Swing combo box of PayloadEntry probes, shown by name and sorted by class name. populate refills
 * it and keeps the previous choice when a probe with the same class name comes back. retainProbes
 * drops every entry whose class name is absent from a given list. A null list passed to populate
 * switches the empty-box text to a not-analyzed notice, which the renderer shows in place of a
 * missing value.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.core.model.PayloadEntry;

import java.awt.Component;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Choice box that displays a list of custom probes.
 */
public class ProbeComboBox extends JComboBox {

    /**
     * Text drawn for a null cell, as in an empty box. It is set by populate and is null before the
     * first populate.
     */
    private String emptyMessage;

    public ProbeComboBox() {
        setRenderer(new ProbeCellRenderer());
    }

    public PayloadEntry getSelectedProbe() {
        return (PayloadEntry) getSelectedItem();
    }

    public void populate(List<PayloadEntry> probes) {
        // Read before removeAllItems, which clears the selection.
        PayloadEntry previousItem = getSelectedProbe();
        removeAllItems();
        if(probes != null) {
            // Sorts the caller's list in place.
            Collections.sort(probes, new Comparator<PayloadEntry>() {
                @Override
                public int compare(PayloadEntry o1, PayloadEntry o2) {
                    return o1.getClassName().compareTo(o2.getClassName());
                }
            });

            for (PayloadEntry probe : probes) {
                addItem(probe);
                // Matches by class name rather than identity, so a fresh PayloadEntry for the same
                // probe keeps the choice.
                if(previousItem != null && probe.getClassName().equals(previousItem.getClassName())) {
                    setSelectedItem(probe);
                }
            }

            emptyMessage = "[no custom probes found]";
        } else {
            emptyMessage = "[not analyzed]";
        }
    }

    public void retainProbes(List<PayloadEntry> probes) {
        // Walks backwards so that removeItemAt does not shift the indices still to be visited.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            PayloadEntry probe = (PayloadEntry) getItemAt(i);
            // Linear scan per item, so the cost grows with items times probes.
            if(!containsProbe(probe.getClassName(), probes)) {
                removeItemAt(i);
            }
        }
    }

    private boolean containsProbe(String probeClassName, List<PayloadEntry> probes) {
        for (PayloadEntry probe : probes) {
            if(probe.getClassName().equals(probeClassName)) {
                return true;
            }
        }
        return false;
    }


    private class ProbeCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String name;
            // A null value reaches the renderer when nothing is selected, so the status text
            // stands in for a probe name.
            if(value == null) {
                name = emptyMessage;
            } else {
                name = ((PayloadEntry)value).getName();
            }
            return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
        }
    }

}
