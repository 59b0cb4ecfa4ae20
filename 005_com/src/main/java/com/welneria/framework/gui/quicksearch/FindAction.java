/*
 * Builds a toolbar action that asks its QuickSearchListener to start a search when fired, labelled
 * with a localized name, tooltip and search icon, and using the F key with
 * ShortcutMenu.menuShortcutMask as its accelerator. Calling install binds that same keystroke on a
 * component, so pressing it there runs actionPerformed.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Starts a quick search on its listener.
 *
 */
public class FindAction extends ToolbarAction {

    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_F, ShortcutMenu.menuShortcutMask);
    
    /**
     * Links the input-map entry to the action-map entry in install; both maps must use this same
     * key for the keystroke to reach this action.
     */
    private static final Object actionKey = "quickSearch";
    
    private QuickSearchListener listener;

    public FindAction(QuickSearchListener listener) {
        this.listener = listener;

        setName4(Messages2.getString("quick.search.find.action"));

        putValue(Action.SMALL_ICON, CommonIcons.searchIcon);
        putValue(Action.SHORT_DESCRIPTION, Messages2.getString("quick.search.find.description"));
        putValue(Action.ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.startSearch();
    }
    
    /**
     * Installs an instance of this action on the passed-in component.
     */
    public void install(JComponent c) {
        // WHEN_FOCUSED makes the binding fire only while c itself has focus, not while one of its
        // children does.
        InputMap inputMap = c.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(shortcut, actionKey);
        c.getActionMap().put(actionKey, this);
    }
}
