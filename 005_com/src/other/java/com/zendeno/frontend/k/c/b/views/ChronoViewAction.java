/*
 * Toolbar action for the time view that chooses between three pages. An external snapshot gets a
 * notice, a chrono-unavailable setting gets a different notice, and otherwise the choice passes to
 * SelectionViewAction's selection-aware logic.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.Action;
import javax.swing.Icon;

public class ChronoViewAction extends SelectionViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_chrono_16.png");

    public ChronoViewAction(ProfileView panel)
    {
        super(panel, "chrono");
        setActionName(HeapWalkerMessages.getString("time.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("time.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    protected String getCommandName()
    {
        FrontendContext context = (FrontendContext) getPanel().getHeapWalker().getContext();
        if (context.getSnapshotInfo().isExternal()) {
            // Checked before availability, so an external snapshot gets this notice whatever the
            // chrono setting.
            return getName() + "externalSnapshotNotice";
        }

        if (!context.getSettings().isChronoAvailable()) {
            // Unlike the other notices, this key has no name prefix, and it matches getNoticeKey.
            return "noChronoNotice";
        }
        else {
            return super.getCommandName();
        }
    }

    public Object getNoticeKey()
    {
        return "noChronoNotice";
    }

}
