package com.welneria.framework.gui.list;

import com.welneria.framework.gui.Messages;
import com.jidesoft.swing.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Helpers for check box lists in popups.
 */
public class CheckBoxListSupport {

    private CheckBoxListSupport() {
    }

    /**
     * Puts "Select all" and "Select none" buttons for the list to the left of the given button
     * panel and returns the combined panel.
     */
    public static Component decorateButtonPanel(CheckBoxList list, JPanel buttonPanel) {
        JButton selectAllButton = new JButton(Messages.getText("select.all.action", "Select All"));
        selectAllButton.addActionListener(e -> list.selectAll());
        JButton selectNoneButton = new JButton(Messages.getText("select.none.action", "Select None"));
        selectNoneButton.addActionListener(e -> list.selectNone());

        JPanel selectionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        selectionPanel.setOpaque(false);
        selectionPanel.add(selectAllButton);
        selectionPanel.add(selectNoneButton);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(buttonPanel.getBackground());
        panel.add(selectionPanel, BorderLayout.WEST);
        panel.add(buttonPanel, BorderLayout.EAST);
        return panel;
    }
}
