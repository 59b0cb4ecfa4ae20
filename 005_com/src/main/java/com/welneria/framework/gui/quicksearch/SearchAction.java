/*
 * Plays the same role as FindAction, but with its own label and tooltip keys and two icon sizes
 * loaded once into static fields that all instances share. It has no install method, so its
 * accelerator is not bound to any component here.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Starts a quick search on its listener.
 *
 */
public class SearchAction extends ToolbarAction {

    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_F, ShortcutMenu.menuShortcutMask);
    public static final Icon smallIcon = CommonIcons.loadCommonIcon("search_16.png");
    public static final Icon largeIcon = CommonIcons.loadCommonIcon("search_24.png");

    private QuickSearchListener listener;

    public SearchAction(QuickSearchListener listener) {
        this.listener = listener;

        setName4(Messages2.getString("quick.search.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages2.getString("quick.search.description"));

        putValue(Action.SMALL_ICON, smallIcon);
        // A plain string key rather than a standard Action key, so only code that reads
        // "largeIcon" sees the larger icon.
        putValue("largeIcon", largeIcon);
        putValue(Action.ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.startSearch();
    }
}
