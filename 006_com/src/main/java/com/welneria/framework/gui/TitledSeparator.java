package com.welneria.framework.gui;

/**
 * A separator line with a title at its start, between the groups of a settings panel.
 */
public class TitledSeparator extends TitledSeparatorPanel {

    public TitledSeparator(String title) {
        super(title);
    }
}
