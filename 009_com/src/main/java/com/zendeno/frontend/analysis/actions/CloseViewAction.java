/*
 * Closes the analysis view whose action bar owns this button: it asks the bar for its
 * ReloadableView and hands the view holder to that view's own action, which decides whether it is
 * the live view or a retained snapshot.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.analysis.view.ActionBar;
import com.zendeno.frontend.analysis.view.ReloadableView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CloseViewAction extends ButtonSpec {
    /**
     * Ctrl+Shift+W, fixed rather than tied to the platform menu shortcut.
     */
    private static final KeyStroke closeAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    private static final Icon closeIcon = Icons.CLOSE;

    private ActionBar actionOwner;

    public CloseViewAction(ActionBar actionOwner) {
        this.actionOwner = actionOwner;
        setActionName(CommonViewsMessages.getString("close.view.action"));
        putValue(SHORT_DESCRIPTION, CommonViewsMessages.getString("close.view.description"));
        putValue(SMALL_ICON, closeIcon);
        putValue(ACCELERATOR_KEY, closeAccelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Looked up on each click, so the button follows the bar's current view.
        ReloadableView view = actionOwner.getView();
        view.getAction().closeView(view.getViewHolder());
    }
}
