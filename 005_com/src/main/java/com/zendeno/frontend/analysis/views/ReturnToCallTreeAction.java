/*
 * A toolbar action on Ctrl+Shift+R, shown with a backward-arrow icon, that leaves the analysis
 * view. It reads the panel's current context when fired and asks the selected row to return to the
 * call tree through the context's frontend.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.async.hotspots.BacktraceActionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReturnToCallTreeAction extends ToolbarAction
{
    private static final KeyStroke returnKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    private static final Icon returnIcon = CommonIcons.loadCommonIcon("browser_backward_16.png");

    private BacktraceActionPanel view;

    public ReturnToCallTreeAction(BacktraceActionPanel view)
    {
        this.view = view;
        setActionName(CommonMessages.getString("return.to.call.tree.view.action"));
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("return.to.call.tree.view.description"));
        putValue(SMALL_ICON, returnIcon);
        putValue(ACCELERATOR_KEY, returnKeyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        BacktraceContext ctx = view.getContext();
        // The selected row does the navigation itself; this action only supplies the frontend it
        // needs.
        ctx.getSelectedRow().returnTo(ctx.getFrontend());
    }
}
