/*
 * A toolbar action on Ctrl+Shift+L that reruns the analysis. It takes the selected row from the
 * panel's current context and passes it back to the context's tree view's execute method with the
 * flag set.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.async.hotspots.BacktraceActionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReloadAnalysisAction extends ToolbarAction
{
    private static final KeyStroke reloadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    private static final Icon reloadIcon = DialogUtil.loadIcon("reload_16.png");

    private BacktraceActionPanel view;

    public ReloadAnalysisAction(BacktraceActionPanel view)
    {
        this.view = view;
        setActionName(CommonMessages.getString("reload.analysis.action"));
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("reload.analysis.description"));
        putValue(SMALL_ICON, reloadIcon);
        putValue(ACCELERATOR_KEY, reloadKeyStroke);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        BacktraceContext c = view.getContext();
        // The context is read when the action fires, not when it is built, so the row selected at
        // that moment is the one rerun.
        c.getTreeView().execute(c.getSelectedRow(), true);
    }
}
