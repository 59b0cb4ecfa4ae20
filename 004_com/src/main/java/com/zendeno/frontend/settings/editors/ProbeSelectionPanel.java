/*
 * Probe editor that offers every ProbeType and shows the combo next to a probe label; loading and
 * saving the chosen name are inherited from ProbeComboPanel.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"ALL"})
public class ProbeSelectionPanel extends ProbeComboPanel {
    public ProbeSelectionPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected EnumSet<ProbeType> getAllowedProbes() {
        return EnumSet.allOf(ProbeType.class);
    }

    @Override
    protected JComponent createPanel() {
        // hidemode 3 makes hidden components take no space in the layout.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][]", ""));
        registerComponent(p);

        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("probe.label"))));
        p.add(getTypeCombo());

        return p;
    }
}
