/*
 * Toolbar action that asks the call tree view to show its hidden elements; it keeps no state
 * besides that view.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.views.Messages;
import com.zendeno.frontend.ui.tree.CallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
    /**
     * S with the Ctrl and Alt masks; the same stroke is set as the accelerator in the constructor.
     */
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private CallTreeView view;

    public ShowHiddenAction(CallTreeView view) {
        this.view = view;
        setActionName(FrontendMessages.get("show.hidden.action"));
        ActionIcons.showHidden.applyTo(this);
        putValue(SHORT_DESCRIPTION, Messages.get("show.hidden.description"));
        putValue(ACCELERATOR_KEY, shortcut);
        setToolbarText(FrontendMessages.get("show.hidden.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.showHiddenElements();
    }
}
