package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.Probe3;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

public class ProbeComboBox extends JComboBox {
    /**
     * Text the renderer shows for a null item. It is set only by setProbes().
     */
    String emptyText;

    public ProbeComboBox() {
        setRenderer(new ProbeCellRenderer2(this));
    }

    /**
     * Retrieves the currently selected probe.
     *
     * @return The probe
     */
    public Probe3 getSelectedProbe() {
        return (Probe3) getSelectedItem();
    }

    /**
     * Sets a new probe list.
     *
     * @param probes A list that contains {@link Probe3} instances.
     */
    public void setProbes(List probes) {
        // The selection is captured before removeAllItems() clears it. It is restored by class
        // name because the new list holds other instances.
        Probe3 selected = getSelectedProbe();

        removeAllItems();
        if (probes != null) {
            // Sorts the caller's list in place.
            Collections.sort(probes, new ProbeNameComparator(this));
            Iterator iterator = probes.iterator();
            while (iterator.hasNext()) {
                Probe3 probe = (Probe3) iterator.next();
                addItem(probe);
                if (selected != null && probe.getProbeClassName().equals(selected.getProbeClassName())) {
                    setSelectedItem(probe);
                }
            }
            // An empty list after analysis is reported differently from a null list, which means
            // not analyzed.
            emptyText = "[no custom probes found]";
        } else {
            emptyText = "[not analyzed]";
        }
    }

    /**
     * This method searches the probes currently in the list for probes that do not occur in the argument
     * list. If a probe does not occur in the given list, it is removed from this one.
     *
     * @param probes A list containing {@link com.zendeno.agent.probe.Probe3} instances.
     */
    public void removeUnavailable(List probes) {
        // Iterates backwards so that removeItemAt() does not shift indices still to be visited.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (!containsProbe(((Probe3) getItemAt(i)).getProbeClassName(), probes)) {
                removeItemAt(i);
            }
        }
    }

    /**
     * Linear match on class name; probes must not be null.
     */
    private boolean containsProbe(String probeName, List probes) {
        Iterator iterator = probes.iterator();
        while (iterator.hasNext()) {
            Probe3 probe = (Probe3) iterator.next();
            if (probe.getProbeClassName().equals(probeName)) {
                return true;
            }
        }
        return false;
    }
}
