package com.welneria.framework.gui;

import javax.swing.JButton;

/**
 * Button that a TitlePanel places in its section title line, after the title and the separator.
 */
public class HeaderButton extends JButton {

    public HeaderButton(String text) {
        super(text);
    }
}
