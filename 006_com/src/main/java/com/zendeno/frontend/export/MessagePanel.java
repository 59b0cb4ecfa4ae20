/*
 * Shows one message with the not-available icon, centred in a panel belonging to the given view.
 */
package com.zendeno.frontend.export;

import com.zendeno.frontend.d.b.panels.BasePanel;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends BasePanel {

    public MessagePanel(String s, BaseViewPanel viewPanel) {
        super(viewPanel);
        setLayout(new MigLayout("fill"));
        JLabel label = new JLabel(s);
        label.setIcon(IconResources.notAvailableIcon);
        add(label, "align 50% 50%");
    }

}
