/*
 * Action that opens the JVM search wizard on its target JvmListPanel by calling searchJres. It
 * carries a localized name and tooltip, the common search icon and an Alt+S accelerator.
 * JvmListPanel adds it to its popup menu and binds it with KeyBindings.
 */
package com.zendeno.frontend.jvmsettings.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmsettings.JvmListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class SearchJreAction extends TargetAction<JvmListPanel>
{
    /**
     * One keystroke instance, Alt+S, shared by all instances of this action.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK);

    public SearchJreAction(JvmListPanel jvmListPanel)
    {
        super(jvmListPanel);
        putValue(NAME, FrontendMessages.getMessage("search.jre.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("search.jre.description"));
        putValue(SMALL_ICON, CommonIcons.searchIcon);
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getTarget().searchJres();
    }
}
