/*
 * A toolbar toggle on Ctrl+Shift+P that pins the analysis view of a BacktraceActionPanel.
 * Selecting it registers the context's model with the tree view through addView. Deselecting it
 * asks whether to close the view. Proceeding removes the model, and cancelling re-selects the
 * toggle so the view stays pinned.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.async.hotspots.BacktraceActionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PinViewAction extends ToolbarAction
{
    private static final KeyStroke pinKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    private static final Icon pinIcon = DialogUtil.loadIcon("pin_16.png");

    private BacktraceActionPanel view;

    public PinViewAction(BacktraceActionPanel view)
    {
        this.view = view;
        setActionName(CommonMessages.getString("pin.view.action"));
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("pin.view.description"));
        putValue(SMALL_ICON, pinIcon);
        putValue(ACCELERATOR_KEY, pinKeyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        BacktraceContext ctx = view.getContext();
        NodeAction agent = ctx.getTreeView();
        // The deselected state means the user is unpinning, which needs confirmation first.
        if (!isSelected())
        {
            if (DialogUtil.confirm(ctx.getModel(), CommonMessages.getString("view.pinned.alert"), CommonMessages.getText("view.pinned.message", "This analysis result view has been pinned, so it will not be closed when another analysis of the same type is made.\n\nDo you wish to close it now?"), ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, 2).isProceed())
                agent.removeView(ctx.getModel());
            else
                setSelected(true);
        }
        else
            agent.addView(ctx.getModel());
    }
}
