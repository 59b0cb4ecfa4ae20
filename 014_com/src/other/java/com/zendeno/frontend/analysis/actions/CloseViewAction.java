/*
 * Toolbar action, bound to Ctrl+Shift+W, that closes the tab currently shown in its result view by
 * asking that tab's owner to close the tab's content.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.StandardIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.calltree.analysis.AnalysisResultView;
import com.zendeno.frontend.views.calltree.analysis.AnalysisTab;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CloseViewAction extends ToolbarAction
{
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
    private static final Icon icon = StandardIcons.CLOSE;

    private AnalysisResultView host;

    public CloseViewAction(AnalysisResultView host)
    {
        this.host = host;

        putValue(Action.NAME, "Close View");
        putValue(Action.SHORT_DESCRIPTION, "Close view");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        AnalysisTab container = host.getCurrentTab();
        container.getTabOwner().closeTab(container.getTabContent());
    }
}
