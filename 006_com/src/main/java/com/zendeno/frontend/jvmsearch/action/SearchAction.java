/*
 * Provides the toolbar action, with its name, tooltip, icon and Alt+S accelerator, that opens the
 * owning JvmListPanel's search wizard.
 */
package com.zendeno.frontend.jvmsearch.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.jvmsearch.JvmListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class SearchAction extends ListAction
{
    private static final KeyStroke SEARCH_SHORTCUT = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK);

    public SearchAction(JvmListPanel owner)
    {
        super(owner);

        putValue(Action.NAME, "Search");
        putValue(Action.SHORT_DESCRIPTION, "Search file system for JREs and JDKs");
        putValue(Action.SMALL_ICON, IconLoader.searchIcon16);
        putValue(Action.ACCELERATOR_KEY, SEARCH_SHORTCUT);
    }

    /**
     * Casts the owner to JvmListPanel, the only owner type the constructor accepts.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JvmListPanel) getOwner()).openSearchWizard();
    }
}
