/*
 * Abstract menu item that registers itself as its own action listener in every constructor, so a
 * subclass only implements actionPerformed to react when the item is chosen.
 */
package com.sylanex.widgets;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu item that handles its own action events.
 */
public abstract class SelfActionMenuItem extends JMenuItem implements ActionListener {
    protected SelfActionMenuItem() {
        addSelfAsListener();
    }

    protected SelfActionMenuItem(Icon icon) {
        super(icon);
        addSelfAsListener();
    }

    protected SelfActionMenuItem(String text) {
        super(text);
        addSelfAsListener();
    }

    protected SelfActionMenuItem(Action action) {
        // The Action also becomes a listener through the superclass, so both it and this item run
        // on each activation.
        super(action);
        addSelfAsListener();
    }

    protected SelfActionMenuItem(String text, Icon icon) {
        super(text, icon);
        addSelfAsListener();
    }

    protected SelfActionMenuItem(String text, int mnemonic) {
        super(text, mnemonic);
        addSelfAsListener();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////////
    private void addSelfAsListener() {
        // Each constructor calls this once after super; registering the item again elsewhere would
        // run actionPerformed twice per click.
        this.addActionListener(this);
    }
}
