package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A transparent panel that shows one styled label; subclasses fill the label with the icon, text
 * and style ranges of a list renderer.
 */
public class StyledLabelPanel extends JPanel {

    private final StyledLabel styledLabel = new StyledLabel();

    public StyledLabelPanel() {
        super(new BorderLayout());
        setOpaque(false);
        add(styledLabel, BorderLayout.CENTER);
    }

    public StyledLabel getStyledLabel() {
        return styledLabel;
    }
}
