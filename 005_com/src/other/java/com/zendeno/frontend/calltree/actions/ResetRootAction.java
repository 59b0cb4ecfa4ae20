/*
 * Abstract toolbar action that undoes a custom call tree root. It starts disabled, and setHost
 * must be called before it runs, because actionPerformed reaches the model and its owner through
 * the host. Running it clears the root path stored on a RemovalAware memento, disables the host's
 * root state, reloads the tree, and finally calls the subclass hook onRootReset.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeActionState;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.cpu.calltree.RemovalAware;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class ResetRootAction extends ToolbarAction {
    public static final Icon resetIcon = CommonIcons.loadCommonIcon("root_reset_16.png");
    public static final Icon resetLargeIcon = CommonIcons.loadCommonIcon("root_reset_24.png");
    public static final KeyStroke resetKey =
        KeyStroke.getKeyStroke(82, 512 |
            ShortcutMenu.menuShortcutMask | 0x40);
    private CallTreeActionState host;

    public ResetRootAction() {
        setName4(Messages2.getString("reset.root.action"));
        putValue("SmallIcon", resetIcon);
        putValue("largeIcon", resetLargeIcon);
        putValue("AcceleratorKey", resetKey);
        putValue("ShortDescription", CommonMessages.getString("reset.call.tree.root.description"));
        setToolbarText(Messages2.getString("reset.root.toolbar"));
        setEnabled(false);
    }

    public void setHost(CallTreeActionState host) {
        this.host = host;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CallTreeContext view = this.host.getModel().getOwner();
        ThreadTreeMemento memento = view.getMemento();
        // Null clears the root path that SetRootAction stored on the memento.
        if (memento instanceof RemovalAware) {
            ((RemovalAware) memento).setRootPath((List) null);
        }
        // The counterpart of SetRootAction, which calls setEnabled2(true) after it changes the
        // root.
        this.host.setEnabled2(false);
        view.reloadTree();
        // The hook runs last, after the reload, so subclasses see the tree with its root already
        // reset.
        onRootReset();
    }

    protected abstract void onRootReset();
}
