/*
 * Offers every ProbeType in the inherited chooser and lays out a "Probe:" label beside it on one
 * row.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.settings.ProbeType;

import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeActionPanel extends EnumActionPanel {
    public ProbeActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected EnumSet<ProbeType> allowedValues() {
        return EnumSet.allOf(ProbeType.class);
    }

    @Override
    protected JComponent createPanel() {
        // hidemode 3 makes hidden components take up no space in the MigLayout grid.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][]", ""));
        registerComponent(p);
        p.add(registerComponent(new JLabel("Probe:")));
        p.add(getCombo());
        return p;
    }
}
