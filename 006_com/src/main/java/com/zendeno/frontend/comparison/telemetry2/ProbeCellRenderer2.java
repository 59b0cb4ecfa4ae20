/*
 * Renders items in a ProbeComboBox list. A present item shows the Probe3 name, and a null item
 * shows the owner's emptyText, which ProbeComboBox.setProbes sets to say whether probes were
 * analyzed.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.Probe3;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ProbeCellRenderer2 extends DefaultListCellRenderer {
    final ProbeComboBox owner;

    ProbeCellRenderer2(ProbeComboBox probeComboBox) {
        owner = probeComboBox;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object object, int i, boolean b, boolean b1) {
        String text;
        // The empty slot is rendered as a null item. emptyText stays null until setProbes has run
        // at least once.
        if (object == null) {
            text = owner.emptyText;
        } else {
            Probe3 probe = (Probe3) object;
            text = probe.getName();
        }
        return super.getListCellRendererComponent(list, text, i, b, b1);
    }
}
