/*
 * Lays out the inherited probe selector as a labelled row; loading and saving the chosen probe are
 * handled entirely by ProbeSelectionPanel.
 */
package com.zendeno.frontend.probes.settings;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeRecordingPanel extends ProbeSelectionPanel {
    public ProbeRecordingPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    protected JComponent createBody() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][]", ""));
        styleComponent(result);
        result.add(styleComponent(new JLabel("Probe:")));
        result.add(getProbeCombo());
        return result;
    }
}
