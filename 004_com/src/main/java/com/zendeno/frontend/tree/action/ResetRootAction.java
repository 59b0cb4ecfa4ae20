/*
 * Abstract toolbar action that undoes a changed call-tree root. It starts disabled, and
 * setPresenter must be called before it fires because actionPerformed dereferences the presenter.
 * When fired, it clears the root frames on a CallTreeSelection data source, marks the root as
 * unchanged, refreshes the view's data and then leaves any remaining work to the subclass's
 * doReset.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.common.calltree.CallTreePresenter;
import com.zendeno.frontend.calltree2.CallTreeSelection;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class ResetRootAction extends ToolbarAction
{
    public static final Icon resetIcon = IconLoader.getIcon("root_reset_16.png");
    public static final Icon resetLargeIcon = IconLoader.getIcon("root_reset_24.png");

    /**
     * Alt and Shift plus the platform shortcut mask on R; SetAsRootAction uses the same key
     * without Shift.
     */
    public static final KeyStroke resetKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
        InputEvent.ALT_MASK | PopupMenuItem.SHORTCUT_MASK | InputEvent.SHIFT_MASK);
    private CallTreePresenter presenter;

    public ResetRootAction()
    {
        putValue(NAME, Messages.getString("reset.root.action"));
        putValue(SMALL_ICON, resetIcon);
        putValue("largeIcon", resetLargeIcon);
        putValue(ACCELERATOR_KEY, resetKeyStroke);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("reset.call.tree.root.description"));
        setToolbarText(Messages.getString("reset.root.toolbar"));
        setEnabled(false);
    }

    public void setPresenter(CallTreePresenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        CallTreeView host = presenter.getModel().getHost();
        ThreadTreeMemento memento = host.getDataSource();
        // SetAsRootAction passes the model's frames here; this passes null instead, with a raw
        // List cast to fix the parameter type of the call.
        if (memento instanceof CallTreeSelection)
        {
            ((CallTreeSelection)memento).convertFrames((List)null);
        }
        presenter.setRootChanged(false);
        host.refreshDataSource();
        // The subclass hook runs last, after the data source has been refreshed.
        doReset();
    }

    protected abstract void doReset();
}
