/*
 * Chooses the probe for the stop-probe-recording action that createFor assigns it to. It offers
 * every Probe2 constant in declaration order and shows a label beside the combo from
 * TypedActionPanel. Loading and saving the chosen key are inherited.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeActionPanel extends TypedActionPanel {

    public ProbeActionPanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    protected EnumSet<Probe2> getTypes() {
        return EnumSet.allOf(Probe2.class);
    }

    @Override
    protected JComponent isTransparent() {
        // hidemode 3 makes hidden components take no space.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][]", ""));
        makeWrapperTransparent(panel);

        panel.add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("probe.label"))));
        panel.add(getTypeCombo());

        return panel;
    }

}
