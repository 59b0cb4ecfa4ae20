/*
 * Orders probes by their probe class name. ProbeComboBox.setProbes uses it to sort the list before
 * adding the items.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.Probe3;

import java.util.Comparator;

class ProbeNameComparator implements Comparator {
    final ProbeComboBox owner;

    ProbeNameComparator(ProbeComboBox probeComboBox) {
        owner = probeComboBox;
    }

    /**
     * Uses String.compareTo, so the order is lexicographic and case-sensitive. For example, "a.B"
     * sorts before "a.C" and before "a.b".
     */
    public int compareProbes(Probe3 probe1, Probe3 probe2) {
        return probe1.getProbeClassName().compareTo(probe2.getProbeClassName());
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareProbes((Probe3) o, (Probe3) o2);
    }
}
