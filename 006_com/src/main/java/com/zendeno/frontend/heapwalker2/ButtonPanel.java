/*
 * Wraps a button on a white panel with a 3-pixel strut on its left, spacing it from whatever sits
 * beside it.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

    public ButtonPanel(JButton clearButton) {
        setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        add(Box.createHorizontalStrut(3), BorderLayout.WEST);
        add(clearButton, BorderLayout.CENTER);
    }
}
