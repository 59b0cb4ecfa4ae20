/*
 * Toolbar button bound to Ctrl+Shift+P that acts on the current view of an ActionBar. On a view
 * that is not pinned it asks for confirmation: confirming closes the view through the result view
 * action that updates it, and cancelling marks the button pinned. On a pinned view it runs that
 * action's acceptsResult on the view's parent node.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.DialogOption;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.ActionBar;
import com.zendeno.frontend.analysis.view.ReloadableView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class PinViewAction extends ButtonSpec
{
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
    private static final Icon pinIcon = Resources.getIcon("pin_16.png");

    /**
     * The bar's current view is looked up on each press, so a view swapped into the bar later is
     * the one acted on.
     */
    private ActionBar view;

    public PinViewAction(ActionBar view)
    {
        this.view = view;
        setActionName(CommonViewsMessages.getString("pin.view.action"));
        putValue(SHORT_DESCRIPTION, CommonViewsMessages.getString("pin.view.description"));
        putValue(SMALL_ICON, pinIcon);
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ReloadableView viewPanel = view.getView();
        ResultViewAction action = viewPanel.getUpdateMode();
        if (!isPinned())
        {
            // The dialog is parented to the parent node's data model; cancelling is the only path
            // that sets the pinned state.
            if (Resources.showConfirmation(viewPanel.getParentNode().getDataModel(),
                            CommonViewsMessages.getString("view.pinned.alert"),
                            CommonViewsMessages.getText("view.pinned.message",
                                    "This analysis result view has been pinned, so it will not be closed when " +
                                    "another analysis of the same type is made.\n\n" +
                                    "Do you wish to close it now?"),
                            DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.WARNING_MESSAGE).isConfirmed())
            {
                action.closeView(viewPanel.getParentNode());
            }
            else
                setPinned(true);
        }
        else
            action.acceptsResult(viewPanel.getParentNode());
    }
}
