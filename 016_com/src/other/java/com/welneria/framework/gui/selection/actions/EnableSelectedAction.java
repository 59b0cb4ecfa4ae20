/*
 * A Swing action that, when fired, calls setItemsEnabled(true) on the ItemSelector given at
 * construction. The constructor sets up the label from a resource key, the shared small icon and a
 * keyboard accelerator picked for the platform.
 */
package com.welneria.framework.gui.selection.actions;

import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.selection.ItemSelector;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class EnableSelectedAction extends BaseAction {
    private static final KeyStroke ENABLE_SHORTCUT =
        KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK);
    /**
     * On macOS Alt+Shift+E is used instead of the Alt+plus accelerator above.
     */
    private static final KeyStroke ENABLE_MAC_SHORTCUT =
        KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    private ItemSelector selector;

    /**
     * The selector is kept as given and only used when the action fires.
     */
    public EnableSelectedAction(ItemSelector selector) {
        super();
        this.selector = selector;

        setDisplayName(Strings.get("enable.selected.action"));
        putValue(Action.SMALL_ICON, ComponentBinder.SMALL_ICON);
        putValue(Action.ACCELERATOR_KEY, Util.isMacOS() ? ENABLE_MAC_SHORTCUT : ENABLE_SHORTCUT);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes true without checking the event or the current state, so firing it again when
        // items are already enabled just repeats the call.
        selector.setItemsEnabled(true);
    }
}
