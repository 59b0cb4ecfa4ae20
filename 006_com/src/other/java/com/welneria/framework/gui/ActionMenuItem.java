/*
 * Base for menu items that registers itself as its own ActionListener in every constructor, so a
 * subclass only implements actionPerformed to react to selection. The constructors mirror
 * JMenuItem's. Any added constructor must call registerAction too, or actionPerformed will not be
 * called.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public abstract class ActionMenuItem extends JMenuItem implements ActionListener {
    
    protected ActionMenuItem() {
        registerAction();
    }
    
    protected ActionMenuItem(final Icon icon) {
        super(icon);
        registerAction();
    }
    
    protected ActionMenuItem(final String text) {
        super(text);
        registerAction();
    }
    
    protected ActionMenuItem(final Action a) {
        super(a);
        registerAction();
    }
    
    protected ActionMenuItem(final String text, final Icon icon) {
        super(text, icon);
        registerAction();
    }
    
    protected ActionMenuItem(final String text, final int mnemonic) {
        super(text, mnemonic);
        registerAction();
    }
    
    private void registerAction() {
        addActionListener(this);
    }
}
